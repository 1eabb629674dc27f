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
    /**
     * Index of the next slide to hand out. It is independent of the page index passed to
     * instantiateItem and only moves forward, wrapping to 0.
     */
    private int position = 0;

    public ViewPagerAdapter(Context context, ArrayList<OrderReference> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Cycles through the slides regardless of the requested page position
        if (this.position > items.size() - 1) this.position = 0;
        // With 3 items, successive calls give slides 0, 1, 2, 0, 1 and so on. items must not be
        // empty, or get(0) throws.
        OrderReference slide = items.get(this.position);
        this.position++;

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
        // comes from the cycling counter, not from the page index.
        return Integer.MAX_VALUE;
    }
}
