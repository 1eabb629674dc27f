package app.belvira.leather.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import app.belvira.leather.R;
import app.belvira.leather.model.OrderReference;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<OrderReference> items;

    public ViewPagerAdapter(Context context, ArrayList<OrderReference> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Cycles through the slides by page position: with 3 items, pages 0, 1, 2, 3, 4 show slides
        // 0, 1, 2, 0, 1, and a page built again shows the same slide. items must not be empty.
        OrderReference slide = items.get(position % items.size());

        View view = inflater.inflate(R.layout.swipe_image_layout, container, false);
        ImageView imageView = view.findViewById(R.id.image_view);

        Glide.with(context).load(slide.getReference())
                .placeholder(R.drawable.noimageicon).error(R.drawable.noimageicon).fitCenter()
                .into(imageView);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The root of swipe_image_layout must be a RelativeLayout, or this cast fails.
        return view == ((RelativeLayout) object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Uses the same RelativeLayout cast as isViewFromObject.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public int getCount() {
        // Reports an effectively endless page count so swiping never reaches an end. Page content
        // comes from the page index, modulo the slide count.
        return Integer.MAX_VALUE;
    }
}
