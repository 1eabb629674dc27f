/*
 * Backs a RecyclerView of receipt images. Each row loads a picture with Glide into a zoomable
 * PhotoView and shows the receipt's code and the row's 1-based index. A trailing loading row can
 * stand in while more receipts are fetched. addLoadingItem sets loadingShown and appends a blank
 * Receipt, which getItemViewType then reports as type 0 so that it receives the loading layout;
 * removeLoadingItem reverses both. Row taps and long presses go to this adapter's listener, and a
 * tap on the picture opens it in an ImageDialog.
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
import app.belvira.leather.model.Receipt;
import app.belvira.leather.utils.FragmentNavigator;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.List;

public class GalleryImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<Receipt> items;

    /**
     * Each adapter's own listener, set by its setOnItemClickListener call.
     */
    private GalleryImageClickListener clickListener;
    /**
     * Used by Glide and by each ImageDialog created in onBindViewHolder.
     */
    private Context appContext;
    private boolean loadingShown = false;

    public interface GalleryImageClickListener {

        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v);

    }

    public class GalleryImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView allCountView, imageCountView;
        private PhotoView photoView;

        GalleryImageViewHolder(View itemView) {

            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            photoView = itemView.findViewById(R.id.image_phv_row);
            allCountView = itemView.findViewById(R.id.pdf_all_count_tv_row);
            imageCountView = itemView.findViewById(R.id.pdf_image_count_row);

        }

        @Override
        public void onClick(View v) {
            // The listener is called without a check, so it must be set before rows are tapped.
            // The position may be RecyclerView.NO_POSITION for a row being removed.
            clickListener.onItemClick(getAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onItemLongClick(getAdapterPosition(), v);
            return true;
        }
    }

    public class GalleryImageLoadingHolder extends RecyclerView.ViewHolder {

        GalleryImageLoadingHolder(View itemView) {
            super(itemView);
        }
    }

    public GalleryImageAdapter(Context context,
                               List<Receipt> items) {
        this.appContext = context;
        this.items = items;

        FragmentNavigator fragmentNavigator = new FragmentNavigator(context);
    }

    private RecyclerView.ViewHolder createImageViewHolder(ViewGroup parent,
                                                  LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.list_row_gallery_image_layout,
                parent, false);
        return new GalleryImageViewHolder(view);
    }

    public void setOnItemClickListener(GalleryImageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void addItems(List<Receipt> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        return (items == null) ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns type 0 only for the last position while the placeholder exists; for example,
        // with 8 entries, position 7 is the loading row.
        return (loadingShown && (position == items.size() - 1)) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                              int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 0:
                View loadingView = inflater.inflate(R.layout.item_loading, parent, false);
                viewHolder = new GalleryImageLoadingHolder(loadingView);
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
        // For the loading row this is the placeholder Receipt, which the type-0 branch ignores.
        final Receipt receipt = items.get(position);

        switch (getItemViewType(position)) {
            case 0:

                break;
            case 1:
                GalleryImageViewHolder galleryImageListViewHolder = (GalleryImageViewHolder) holder;

                // The receipt's id is what Glide loads and what the dialog shows. noimageicon
                // fills the view while loading and when the load fails.
                Glide.with(appContext).load(receipt.getId())
                        .placeholder(R.drawable.noimageicon).error(R.drawable.noimageicon).fitCenter()
                        .into(galleryImageListViewHolder.photoView);
                galleryImageListViewHolder.allCountView.setText(receipt.getCode());
                // Shows a 1-based index: position 0 shows 1, and position 7 shows 8.
                galleryImageListViewHolder.imageCountView.setText(String.valueOf(position + 1));

                // The picture's own listener handles taps on it in place of the row's listener. It
                // is replaced on every bind, so it holds this row's receipt.
                galleryImageListViewHolder.photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // No dialog opens when the id is an empty string.
                        if (!receipt.getId().equals("")) {
                            ImageDialog imageDialog = new ImageDialog(appContext);
                            imageDialog.showImage(receipt.getId());
                        }

                    }
                });

                break;
        }

    }

    Receipt getItem(int position) {
        return items.get(position);
    }

    public void addLoadingItem() {
        loadingShown = true;
        items.add(new Receipt());
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Clears the same list object given to the constructor, so the caller's list is emptied as
     * well.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void removeLoadingItem() {
        loadingShown = false;
        // Relies on the placeholder being last. If real receipts were appended after it, the last
        // of them is removed instead, and on an empty list getItem throws.
        int position = items.size() - 1;
        Receipt item = getItem(position);
        if (item != null) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

}
