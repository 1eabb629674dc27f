/*
 * Backs a RecyclerView of catalog images. Each row shows a zoomable photo loaded by Glide, a count
 * taken from the image, and the row's 1-based index. While a page is fetched, a loading row can
 * follow the images. addLoadingItem sets loadingShown and removeLoadingItem clears it, and while
 * it is set getItemViewType returns 0 for the last position, so that row gets the loading layout
 * and no binding. Row taps and long presses go to a listener shared by all instances, while a tap
 * on the photo itself opens the image in an ImageDialog.
 */
package app.belvira.leather.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.belvira.leather.R;
import app.belvira.leather.dialog.ImageDialog;
import app.belvira.leather.model.CatalogImage;
import app.belvira.leather.utils.FragmentNavigator;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.List;

public class CatalogImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<CatalogImage> items;

    /**
     * Static, so all CatalogImageAdapter instances share it and the most recent
     * setOnItemClickListener call replaces it. It must be set before any row is tapped.
     */
    private static CatalogImageClickListener clickListener;
    /**
     * Static too, so Glide and ImageDialog in onBindViewHolder use the context of whichever
     * adapter was constructed last.
     */
    private static Context appContext;
    private boolean loadingShown = false;

    public interface CatalogImageClickListener {

        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v);

    }

    public class CatalogImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView allCountView, imageCountView;
        private PhotoView photoView;

        CatalogImageViewHolder(View itemView) {

            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            photoView = itemView.findViewById(R.id.image_phv_row);
            allCountView = itemView.findViewById(R.id.pdf_all_count_tv_row);
            imageCountView = itemView.findViewById(R.id.pdf_image_count_row);

        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(getAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onItemLongClick(getAdapterPosition(), v);
            return true;
        }
    }

    public class CatalogImageLoadingHolder extends RecyclerView.ViewHolder {

        CatalogImageLoadingHolder(View itemView) {
            super(itemView);
        }
    }

    public CatalogImageAdapter(Context context,
                          List<CatalogImage> items) {
        this.appContext = context;
        this.items = items;

        FragmentNavigator fragmentNavigator = new FragmentNavigator(context);
    }

    private RecyclerView.ViewHolder createImageViewHolder(ViewGroup parent,
                                                 LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.list_row_catalog_image_layout,
                parent, false);
        return new CatalogImageViewHolder(view);
    }

    public void setOnItemClickListener(CatalogImageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void addItems(List<CatalogImage> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        return (items == null) ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns type 0 only for the last position while the placeholder is present; for example,
        // with 10 entries including it, position 9 is the loading row.
        return (loadingShown && (position == items.size() - 1)) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                              int viewType) {
        // Stays null only for a view type other than 0 or 1, and getItemViewType never returns
        // one.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 0:
                View loadingView = inflater.inflate(R.layout.item_loading, parent, false);
                viewHolder = new CatalogImageLoadingHolder(loadingView);
                break;
            case 1:
                viewHolder = createImageViewHolder(parent, inflater);
                break;
        }

        return viewHolder;
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CatalogImage image = items.get(position);

        switch (getItemViewType(position)) {
            case 0:

                break;
            case 1:
                CatalogImageViewHolder catalogImageListViewHolder = (CatalogImageViewHolder) holder;

                // Glide shows noimageicon while loading and when the load fails, and fits the
                // picture inside the PhotoView.
                Glide.with(appContext).load(image.getUrl())
                        .placeholder(R.drawable.noimageicon).error(R.drawable.noimageicon).fitCenter()
                        .into(catalogImageListViewHolder.photoView);
                catalogImageListViewHolder.allCountView.setText(image.getAllCount());
                // Shows a 1-based index, so position 0 reads 1.
                catalogImageListViewHolder.imageCountView.setText(String.valueOf(position + 1));

                // The photo gets its own listener, which takes taps on it in place of the row's
                // listener. The listener is replaced on every bind, so it captures this row's
                // image rather than one from an earlier use of the recycled holder.
                catalogImageListViewHolder.photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // No dialog opens for an image whose URL is an empty string.
                        if (!image.getUrl().equals("")) {
                            ImageDialog imageDialog = new ImageDialog(appContext);
                            imageDialog.showImage(image.getUrl());
                        }

                    }
                });

                break;
        }

    }

    CatalogImage getItem(int position) {
        return items.get(position);
    }

    public void addLoadingItem() {
        loadingShown = true;
        items.add(new CatalogImage());
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Clears the same list object the constructor received, so the caller's list is emptied as
     * well.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void removeLoadingItem() {
        loadingShown = false;
        // Relies on the placeholder still being the last element; on an empty list, getItem
        // throws.
        int position = items.size() - 1;
        CatalogImage item = getItem(position);
        if (item != null) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

}
