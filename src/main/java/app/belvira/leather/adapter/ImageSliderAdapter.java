/*
 * Feeds a RecyclerView-based slider with one image per URL, loaded by Glide. The source string
 * picks the row layout in onCreateViewHolder. In onBindViewHolder it also decides whether a tap
 * opens the whole URL list in an ImageDialog, starting at the tapped image. Only the value
 * ViewShopProduct enables both the second layout and the tap.
 */
package app.belvira.leather.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.belvira.leather.R;
import app.belvira.leather.dialog.ImageDialog;
import app.belvira.leather.utils.FragmentNavigator;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class ImageSliderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<String> imageUrls;
    private String source;

    /**
     * urls and source must not be null, because getItemCount reads urls and both the create and
     * bind methods call equals on source.
     */
    public ImageSliderAdapter(Context context, ArrayList<String> urls, String source) {
        this.context = context;
        this.imageUrls = urls;
        this.source = source;

        FragmentNavigator fragmentNavigator = new FragmentNavigator(context);
    }

    public class ImageSliderViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        ImageSliderViewHolder(View itemView) {

            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);

        }

    }

    @Override
    public int getItemCount() {

        // Counts the URLs directly, with no loading row and no null check.
        return imageUrls.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent,
                                               int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (source.equals("ViewShopProduct")) {
            View mainView = inflater.inflate(R.layout.list_row_image_slider_layout2, parent, false);
            viewHolder = new ImageSliderViewHolder(mainView);
        } else {
            View mainView = inflater.inflate(R.layout.list_row_image_slider_layout, parent, false);
            viewHolder = new ImageSliderViewHolder(mainView);
        }

        return viewHolder;
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ImageSliderViewHolder viewHolder = (ImageSliderViewHolder) holder;

        // noimageicon shows while loading and when the URL fails to load.
        Glide.with(context).load(imageUrls.get(position))
                .placeholder(R.drawable.noimageicon).error(R.drawable.noimageicon).fitCenter()
                .into(viewHolder.imageView);

        // Other sources get no tap handler on the image at all.
        if (source.equals("ViewShopProduct")) {
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog receives the full list and this bind's position, so tapping the
                    // third image opens the list at index 2.
                    if (imageUrls.size() != 0) {
                        ImageDialog imageDialog = new ImageDialog(context);
                        imageDialog.showImageList(imageUrls, position);
                    }

                }
            });
        }
    }

}
