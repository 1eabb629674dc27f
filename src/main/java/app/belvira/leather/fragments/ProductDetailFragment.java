/*
 * Shows one product: pictures in a swipeable pager with dot indicators, title, text, category, an
 * optional video button, and a paged price list fetched by POST through Volley. onCreateView binds
 * the views, reads the arguments and sets the cart buttons from the local cart database. It then
 * either loads the product detail first (section "product_detail"), whose success path chains into
 * the price list, or loads the price list directly. The page fields current_page_number,
 * total_pages, is_last_page and is_loading are shared by the scroll listener, the retry button and
 * the response handler. The fragment makes itself the activity's back-press handler and, when its
 * view is destroyed, hands the menu hooks to whichever fragment then sits in nav_frame.
 */
package app.belvira.leather.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import app.belvira.leather.R;
import app.belvira.leather.base.MainApplication;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.adapter.ImageSliderAdapter;
import app.belvira.leather.adapter.PriceAdapter;
import app.belvira.leather.callback.OrderActionListener;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.dialog.CartDialog;
import app.belvira.leather.dialog.PhoneDialog;
import app.belvira.leather.model.PriceItem;
import app.belvira.leather.utils.AnimationHelper;
import app.belvira.leather.utils.EndlessScrollListener;
import app.belvira.leather.utils.FragmentNavigator;
import app.belvira.leather.utils.LocaleHelper;
import app.belvira.leather.utils.NetworkHelper;
import app.belvira.leather.utils.SafeClickListener;
import app.belvira.leather.utils.ShareHelper;
import app.belvira.leather.utils.UserPrefs;
import app.belvira.leather.utils.VerticalScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OrderActionListener so that MenuActivity, after setBackPressHandler(this), routes
 * back presses to onBackPressed here.
 */
public class ProductDetailFragment extends Fragment implements OrderActionListener {

    /**
     * Reports cart changes to the hosting screen: (true, false) after this product was added and
     * (false, true) after it was removed. It is called only from the cart dialog callbacks below.
     */
    public interface CartChangeListener {
        void onCartChanged(boolean isAdded, boolean isRemoved);
    }
    /**
     * Holds whatever fragment occupies nav_frame at the moment this view is destroyed.
     */
    Fragment current_menu_fragment;
    private CartChangeListener cartListener;
    private ImageView[] slider_dots;
    UserPrefs user_prefs;
    private AnimationHelper anim_helper;
    private LinearLayout close_btn,slider_dots_layout;
    private RelativeLayout call_rl,share_rl,add_to_cart_rl,edit_cart_rl;
    private TextView product_title_tv,product_category_tv,product_text_tv,name_bar;
    private RecyclerView price_list_rv;
    private ViewPager2 imagePager;
    private ProgressBar progress_bar;
    private VerticalScrollView product_vscrollview;
    private ImageView full_screen_iv,product_video_iv;
    FragmentNavigator navigator;
    private DatabaseManager db_manager ;
    List<PriceItem> price_item_list;
    PriceAdapter price_list_adapter;
    private Button retry_btn;
    private View connection_block ;
    /**
     * Endpoint for one page of prices for a product; loadPriceList posts store, product, copy id,
     * page number and page size to it.
     */
    private String priceList_url = "https://app.store.example/sample/getPriceListOneProduct.php";
    /**
     * Each of these is reset to "" in onCreateView, so the equals checks on section and hasvideo
     * work unless an argument supplies null.
     */
    private String product_copy_id,product_id,section,store_id,product_name,product_explain,product_category,product_pic_url,hasvideo;
    /**
     * Either replaced by the list passed in the arguments or rebuilt from the detail response;
     * setupImageSlider and the fullscreen screen read it.
     */
    private ArrayList<String> picUrl_list;
    private ImageSliderAdapter product_pager_adapter;
    private int slider_count;

    /**
     * Page numbering starts at 1. loadMoreItems advances it, and the footer logic in loadPriceList
     * compares it with total_pages.
     */
    private int current_page_number=1;
    private boolean is_last_page=false;
    /**
     * total_pages comes from the server's "page" field; item_count (20) is sent as the page size.
     */
    private int total_pages,item_count = 20;
    /**
     * Set to true by loadMoreItems before a page request and back to false only after a successful
     * page response.
     */
    private boolean is_loading = false;

    /**
     * Builds the picture pager and one dot per slide, and keeps the highlighted dot in step with
     * the selected page. Both callers invoke it only when picUrl_list is non-empty.
     */
    private void setupImageSlider() {
        if (picUrl_list.size() > 0)
            full_screen_iv.setVisibility(View.VISIBLE);
        else
            full_screen_iv.setVisibility(View.GONE);

            // Needs at least one picture, since get(0) throws on an empty list. The first picture
            // becomes the image used when sharing.
            product_pic_url = picUrl_list.get(0);
            product_pager_adapter = new ImageSliderAdapter(getContext(), picUrl_list, "ViewShopProduct");
            imagePager.setAdapter(product_pager_adapter);
            slider_count = product_pager_adapter.getItemCount();
            // Sets the offscreen limit to the slide count so every slide stays attached while
            // swiping. The count is at least 1 here, which the pager requires.
            imagePager.setOffscreenPageLimit(slider_count);
            // The dots array is indexed by page position, so onPageSelected can address
            // slider_dots[position] directly.
            slider_dots = new ImageView[slider_count];
            // Each dot starts inactive and is appended to the dots row with 8-pixel side margins.
            for (int i = 0; i < slider_count; i++) {
                slider_dots[i] = new ImageView(getContext());
                slider_dots[i].setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.non_active_dot));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(8, 0, 8, 0);
                slider_dots_layout.addView(slider_dots[i], params);
            }
            // With one picture the first dot gets no drawable and is hidden below. With three
            // pictures it shows the active drawable and the other two stay inactive.
            slider_dots[0].setImageDrawable(slider_count <= 1 ? null : ContextCompat.getDrawable(getContext(), R.drawable.active_dot));
            // hide the dot when there is only one picture
            if (picUrl_list.size() <= 1)
                slider_dots[0].setVisibility(View.GONE);
            else
                slider_dots[0].setVisibility(View.VISIBLE);
            imagePager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrollStateChanged(int state) {super.onPageScrollStateChanged(state);}
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // On each page change every dot is reset to inactive, then only the selected
                    // position is marked active. Swiping from page 0 to page 2 therefore leaves
                    // exactly dot 2 highlighted.
                    for (int i = 0; i < slider_count; i++) {
                        slider_dots[i].setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.non_active_dot));
                    }
                    slider_dots[position].setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.active_dot));
                }
            });
        }

        @Override
        public void onDestroyView() {
        // The fragment now in nav_frame is looked up and, according to its type, asked to
        // re-register itself with the activity. This is how a screen beneath this one regains
        // back-press and menu handling once this one goes away.
        current_menu_fragment = ((FragmentActivity)getContext()).getSupportFragmentManager().findFragmentById(R.id.nav_frame);
        if(current_menu_fragment instanceof ProductDetailFragment)
            ((ProductDetailFragment)current_menu_fragment).attachToMenu();
        else if(current_menu_fragment instanceof YourOrderFragment)
            ((YourOrderFragment)current_menu_fragment).registerMenuListener();
        else if(current_menu_fragment instanceof ProductListFragment)
            ((ProductListFragment)current_menu_fragment).updateToolbarListener();
        else if(current_menu_fragment instanceof CategoryFragment)
            ((CategoryFragment)current_menu_fragment).registerMenuListener();
        // super runs last so the lookup and re-registration happen while this fragment is still
        // attached to its context.
        super.onDestroyView();
    }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_view_product_detail, container, false);
        close_btn = layout.findViewById(R.id.actionbar_close_btn);
        call_rl = layout.findViewById(R.id.info_call_rl);
        share_rl = layout.findViewById(R.id.info_share_rl);
        product_title_tv = layout.findViewById(R.id.product_title_tv);
        product_text_tv = layout.findViewById(R.id.product_text_tv);
        product_category_tv = layout.findViewById(R.id.product_category_tv);
        imagePager = layout.findViewById(R.id.viewPager);
        slider_dots_layout = layout.findViewById(R.id.SliderDots);
        price_list_rv = layout.findViewById(R.id.price_list_rv);
        progress_bar = layout.findViewById(R.id.product_progress_bar);
        product_vscrollview = layout.findViewById(R.id.product_vscrollview);
        retry_btn = layout.findViewById(R.id.try_again_btn);
        connection_block = layout.findViewById(R.id.connection_block);
        edit_cart_rl= layout.findViewById(R.id.edit_cart_rl);
        add_to_cart_rl= layout.findViewById(R.id.add_to_cart_rl);
        full_screen_iv= layout.findViewById(R.id.full_screen_iv);
        name_bar= layout.findViewById(R.id.name_bar);
        product_video_iv = layout.findViewById(R.id.product_video_iv);

        // The helpers and lists are created anew on each view creation; the page state is also
        // reset, so a recreated view starts again at page 1.
        user_prefs = new UserPrefs( getContext());
        new NetworkHelper(getContext());
        navigator = new FragmentNavigator(getContext());
        db_manager = new DatabaseManager(getContext());
        picUrl_list = new ArrayList<>();
        price_item_list= new ArrayList<>();
        current_page_number =1;
        is_last_page=false;
        price_list_rv.setHasFixedSize(true);
        // Clears every string field so that a missing argument leaves "" rather than a stale or
        // null value.
        product_pic_url = "";product_name = "";product_explain = "";product_category = "";store_id = "";product_id = "";section = "";product_copy_id="";hasvideo="";
        anim_helper = new AnimationHelper(getContext());

        name_bar.setText(getContext().getResources().getString(R.string.see_product));
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Arguments are matched by key; keys not listed are ignored, and a key that is absent
            // leaves its field at "".
            for (String key : getArguments().keySet()) {
                switch (key) {
                    case "frame":
                        bundle.getInt(key);
                        break;
                    case "view_store_id":
                        store_id = bundle.getString(key);
                        break;
                    case "view_product_id":
                        product_id = bundle.getString(key);
                        break;
                    case "view_product_copy_id":
                        product_copy_id = bundle.getString(key);
                        break;
                    case "view_product_name":
                        product_name = bundle.getString(key);
                        break;
                    case "view_product_explain":
                        product_explain = bundle.getString(key);
                        break;
                    case "view_product_pic_url":
                        product_pic_url = bundle.getString(key);
                        break;
                    case "view_product_category":
                        product_category = bundle.getString(key);
                        // A category sent as the literal text "null" is shown as empty.
                        if(product_category.equals("null"))
                            product_category="";
                        break;
                    case "view_product_category_id":
                        bundle.getString(key);
                        break;
                    case "view_product_picurl_list":
                        // Replaces the empty list with the caller's picture URLs, which lets the
                        // slider be built before any network call.
                        picUrl_list = bundle.getStringArrayList(key);
                        break;
                    case "section":
                        section = bundle.getString(key);
                        break;
                    case "view_has_video":
                        hasvideo = bundle.getString(key);
                        break;
                }
            }
    }
        product_title_tv.setText("");
        product_text_tv.setText("");
        product_category_tv.setText("");
        product_title_tv.setText(product_name);
        product_text_tv.setText(product_explain);
        product_category_tv.setText(product_category);
        // The video button is shown only when the flag is exactly "1".
        if (hasvideo.equals("1"))
            product_video_iv.setVisibility(View.VISIBLE);
        else
            product_video_iv.setVisibility(View.GONE);

        // The slider is built now only if pictures came with the arguments. Otherwise
        // loadProductDetail may build it once the response arrives.
        if(picUrl_list.size()>0)
            setupImageSlider();

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MenuActivity)getActivity()).setBackPressHandler(null);
                navigator.removeFragment(ProductDetailFragment.this);
            }
        });
        product_video_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the video screen in nav_frame, passing the product id and name.
                Fragment videoFragment = new VideoFragment();
                Bundle args = new Bundle();
                args.putString("product_id", product_id);
                args.putString("product_name",product_name);
                videoFragment.setArguments(args);
                navigator.addFragmentToContainer(videoFragment, R.id.nav_frame);
            }
        });
        full_screen_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click animation is started and its end listener set; the fullscreen gallery
                // opens only when the listener reports finished as true.
                anim_helper.playAnimation(v, "click");
                anim_helper.setListener(new AnimationHelper.AnimationEndListener() {
                    @Override
                    public void onAnimationFinished(boolean finished) {
                        if(finished){
                            Fragment fullscreen_image_fragment = new FullscreenImageFragment();
                            Bundle args = new Bundle();
                            args.putStringArrayList("full_screen_imageurl_list", picUrl_list);
                            fullscreen_image_fragment.setArguments(args);
                            navigator.addFragmentToContainer(fullscreen_image_fragment, R.id.nav_frame);
                        }
                    }
                });
            }
        });
        call_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                anim_helper.playAnimation(v, "click");
                anim_helper.setListener(new AnimationHelper.AnimationEndListener() {
                    @Override
                    public void onAnimationFinished(boolean finished) {
                        if(finished){
                            // Fetches the store's phone number for store_id, passing the language
                            // saved in LocaleHelper.
                            PhoneDialog phone_dialog = new PhoneDialog(getContext());
                            String language = LocaleHelper.getSavedLanguage(getContext());
                            phone_dialog.fetchPhone(store_id,"",language);
                        }
                    }
                });
            }
        });
        // Uses SafeClickListener for sharing, unlike the other buttons. Sharing sends the first
        // picture URL together with the product name.
        share_rl.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                anim_helper.playAnimation(v, "click");
                anim_helper.setListener(new AnimationHelper.AnimationEndListener() {
                    @Override
                    public void onAnimationFinished(boolean finished) {
                        if(finished){
                            ShareHelper share_helper = new ShareHelper(getContext());
                            share_helper.shareImage(product_pic_url,product_name);
                        }
                    }
                });
            }
        });
        // Decides which cart button to show: if the local cart holds a row for this product copy
        // under the buyer's store id, only "edit" is shown, otherwise only "add". Any exception
        // leaves both buttons as laid out.
        try {
            db_manager = db_manager.open();
            String buyer_store_id = user_prefs.getStoreId();
            Cursor in_cart_item = db_manager.findCartItem(product_copy_id,buyer_store_id);
            if ( in_cart_item.getCount() > 0){
                edit_cart_rl.setVisibility(View.VISIBLE);
                add_to_cart_rl.setVisibility(View.GONE);
            }
            else{
                edit_cart_rl.setVisibility(View.GONE);
                add_to_cart_rl.setVisibility(View.VISIBLE);
            }

            db_manager.close();
        }catch(Exception e){
        }
        add_to_cart_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                anim_helper.playAnimation(v, "click");
                anim_helper.setListener(new AnimationHelper.AnimationEndListener() {
                    @Override
                    public void onAnimationFinished(boolean finished) {
                        if(finished){
                            try {
                                // The database is reopened on each click because it is closed at
                                // the end of the previous use.
                                db_manager = db_manager.open();
                                String buyer_store_id = user_prefs.getStoreId();
                                Cursor buyer_cart = db_manager.getCartItemsByBuyer(buyer_store_id);
                                String exist_product_store_id = store_id;
                                String exist_cart_owner_id = user_prefs.getStoreId();
                                // Only the first row of the buyer's cart is checked. Its columns 6
                                // and 7 are read as the store id of the products already in the
                                // cart and the cart owner's id.
                                if(buyer_cart.getCount()>0){
                                    buyer_cart.moveToFirst();
                                    exist_product_store_id = buyer_cart.getString(6);
                                    exist_cart_owner_id = buyer_cart.getString(7);
                                }
                                // The add is refused only when both the stored product store
                                // differs from this product's store and the stored owner differs
                                // from the current buyer. An empty cart keeps both defaults equal,
                                // so the dialog opens.
                                if(!exist_product_store_id.equals(store_id)&&!exist_cart_owner_id.equals(user_prefs.getStoreId())){
                                    Toast.makeText(getContext(),getContext().getResources().getString(R.string.forbiden_add_cart), Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    // The add dialog receives copy id, name, picture and store.
                                    // Only a callback with wasAdded true changes the screen.
                                    CartDialog cart_dialog = new CartDialog(getContext());
                                    cart_dialog.showAddDialog(product_copy_id, product_name, product_pic_url, store_id, "");
                                    cart_dialog.setCartListener(new CartDialog.CartChangeListener() {
                                        @Override
                                        public void onCartChanged(boolean wasDeleted, boolean wasAdded) {
                                            if (wasAdded) {
                                                edit_cart_rl.setVisibility(View.VISIBLE);
                                                add_to_cart_rl.setVisibility(View.GONE);
                                                // The badge count is parsed from its displayed text
                                                // and raised by one, so a badge showing "2" becomes
                                                // "3" and is made visible.
                                                int current_count = Integer.parseInt(MenuActivity.cartBadge.getText().toString().trim());
                                                current_count++;
                                                MenuActivity.cartBadge.setText(String.valueOf(current_count));
                                                MenuActivity.cartBadge.setVisibility(View.VISIBLE);
                                                // Tells the listener given through setCartListener
                                                // that this product was added.
                                                cartListener.onCartChanged(true, false);
                                            }
                                        }
                                    });
                                }
                                db_manager.close();
                            }catch(Exception e){}
                        }
                    }
                });
            }
        });
        edit_cart_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                anim_helper.playAnimation(v, "click");
                anim_helper.setListener(new AnimationHelper.AnimationEndListener() {
                    @Override
                    public void onAnimationFinished(boolean finished) {
                        if(finished){
                            try {
                                db_manager = db_manager.open();
                                String buyer_store_id = user_prefs.getStoreId();
                                Cursor in_cart_item = db_manager.findCartItem(product_copy_id,buyer_store_id);
                                // The cursor is moved to its first row before the count check. The
                                // edit dialog opens only when exactly one cart row matches this
                                // copy id and buyer.
                                in_cart_item.moveToFirst();
                                if ( in_cart_item.getCount()==1){
                                    // Column 0 is used as the row id passed to the dialog, and
                                    // columns 4 and 5 as the current quantity and unit.
                                    int item_id = in_cart_item.getInt(0);
                                    String edit_count =  in_cart_item.getString(4);
                                    String edit_unit =  in_cart_item.getString(5);
                                    CartDialog cart_dialog = new CartDialog(getContext());
                                    cart_dialog.showEditDialog(String.valueOf(item_id), edit_count, edit_unit, product_name);
                                    cart_dialog.setCartListener(new CartDialog.CartChangeListener() {
                                        @Override
                                        public void onCartChanged(boolean wasDeleted, boolean wasAdded) {
                                            if (wasDeleted) {
                                                edit_cart_rl.setVisibility(View.GONE);
                                                add_to_cart_rl.setVisibility(View.VISIBLE);
                                                // A deletion lowers the badge by one. For example
                                                // "1" becomes 0, so the text is forced to "0" and
                                                // the badge is hidden. Any result above zero keeps
                                                // it visible.
                                                int current_count = Integer.parseInt(MenuActivity.cartBadge.getText().toString().trim());
                                                current_count--;
                                                MenuActivity.cartBadge.setText(String.valueOf(current_count));
                                                if (current_count <= 0) {
                                                    MenuActivity.cartBadge.setText("0");
                                                    MenuActivity.cartBadge.setVisibility(View.GONE);
                                                } else {
                                                    MenuActivity.cartBadge.setVisibility(View.VISIBLE);
                                                }
                                                cartListener.onCartChanged(false,true);
                                            }
                                        }
                                    });
                                    cart_dialog.setEditListener(new CartDialog.EditCartListener() {
                                        @Override
                                        public void onCartEdited(boolean wasEdited, String new_qty, String new_unit) {
                                        }
                                    });
                                }
                            }catch(Exception e){}
                        }
                    }
                });
            }
        });
        retry_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connection_block.setVisibility(View.GONE);
                progress_bar.setVisibility(View.VISIBLE);
                product_vscrollview.setVisibility(View.GONE);
                // Retry repeats the same entry path as the first load, using the current page
                // number, and shows the progress bar again.
                if(section.equals("product_detail"))
                    loadProductDetail(product_copy_id);
                else
                    loadPriceList(store_id,product_id,product_copy_id,String.valueOf(current_page_number),String.valueOf(item_count));
            }
        });
        // The adapter and scroll listener are set up before either request starts, so the response
        // handler always finds price_list_adapter ready.
        setupPriceList();
        connection_block.setVisibility(View.GONE);
        progress_bar.setVisibility(View.VISIBLE);
        product_vscrollview.setVisibility(View.GONE);
        if(section.equals("product_detail"))
            loadProductDetail(product_copy_id);
        else
            loadPriceList(store_id,product_id,product_copy_id,String.valueOf(current_page_number),String.valueOf(item_count));
        ((MenuActivity)getActivity()).setBackPressHandler(this);
        return layout;
    }
    /**
     * Must be set before the cart dialogs report a change, since their callbacks call cartListener
     * directly.
     */
    public void setCartListener(CartChangeListener listener) {
        this.cartListener = listener;
    }
    /**
     * Posts one page request and, on success, appends that page to the adapter and updates the
     * paging flags. Any non-success code, JSON error or network error hides the progress bar and
     * shows the retry block.
     */
    public void loadPriceList(final String store_id,final String product_id,final String product_copy_id,final String current_page_number,final String item_count) {
            StringRequest strReq = new StringRequest(Request.Method.POST,
                    priceList_url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        int success = jObj.getInt("success");
                        if (success == 1) {
                            // The server's "page" value is read as the total page count.
                            String total_pages_str  = jObj.getString("page");
                            total_pages = Integer.parseInt(total_pages_str);
                            // price_item_list holds only the current page; earlier pages live in
                            // the adapter through addPrices.
                            price_item_list.clear();
                            JSONArray reserve = jObj.getJSONArray("reserves");
                            for (int i = 0; i < reserve.length(); i++) {
                                JSONObject obj = reserve.getJSONObject(i);
                                String price_id                 = obj.getString("m_row_id");
                                String price_int                = obj.getString("m_detail");
                                String price_cur                = obj.getString("m_price");
                                String price_unit               = obj.getString("m_unit");
                                String price_date = obj.getString("m_date");
                                // The item uses the fragment's product_id field rather than the
                                // parameter of the same name. It also takes the fragment's
                                // product_name, "1" and an empty string.
                                PriceItem price_item = new PriceItem(
                                        price_id,
                                        store_id,
                                        price_int,
                                        price_cur,
                                        price_unit,
                                        price_date,
                                        ProductDetailFragment.this.product_id,
                                        product_name,
                                        "1",
                                        "");
                                price_item_list.add(i, price_item);
                            }
                            // From page 2 on, the loading footer added after the previous page is
                            // removed before the new rows are appended.
                            if (ProductDetailFragment.this.current_page_number != 1) price_list_adapter.removeLoadingFooter();

                            price_list_adapter.addPrices(price_item_list);

                            // A new footer is added only while more pages remain. With total_pages
                            // 3, pages 1 and 2 add a footer, and page 3 sets is_last_page instead.
                            if (ProductDetailFragment.this.current_page_number < total_pages) {
                                price_list_adapter.addLoadingFooter();
                            } else is_last_page = true;
                            is_loading = false;

                            // The content is revealed only after a page succeeds, including the
                            // very first one.
                            progress_bar.setVisibility(View.GONE);
                            product_vscrollview.setVisibility(View.VISIBLE);

                        } else
                        {
                            progress_bar.setVisibility(View.GONE);
                            connection_block.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        progress_bar.setVisibility(View.GONE);
                        connection_block.setVisibility(View.VISIBLE);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progress_bar.setVisibility(View.GONE);
                    connection_block.setVisibility(View.VISIBLE);

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("store_id", store_id);
                    // These values are the method's string parameters, not the fields they shadow,
                    // so callers decide the page number and size.
                    params.put("pagenumber", current_page_number);
                    params.put("itemcount", item_count);
                    params.put("product_id", product_id);
                    params.put("product_copy_id", product_copy_id);
                    return params;
                }
            };
            // Sets a 20-second timeout, one retry and a backoff multiplier of 1; the detail
            // request uses the same policy.
            strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1));
            // Tagging the request with this fragment allows requests queued by it to be cancelled
            // by tag on the shared queue.
            strReq.setTag(this);
            MainApplication.getRequestQueue(getContext()).add(strReq);
        }
    /**
     * Fetches the full product by copy id, refreshes the text views, video button and pictures
     * from the response, then chains into loadPriceList. A failure at any step shows the retry
     * block instead.
     */
    public void loadProductDetail(final String product_id) {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                productDetail_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    int success = jObj.getInt("success");
                    if (success == 1) {
                        // These assignments replace any values taken from the arguments, so the
                        // response decides what is shown and shared.
                        product_name             = jObj.getString("m_title");
                        product_explain          = jObj.getString("m_full_text");
                        category_id              = jObj.getString("m_menu_category_id");
                        product_category         = jObj.getString("m_menu_category_title");
                        String product_pic_url1  = jObj.getString("m_pic_url");
                        String product_pic_url2  = jObj.getString("m_pic_url1");
                        String product_pic_url3  = jObj.getString("m_pic_url2");
                        String product_pic_url4  = jObj.getString("m_pic_url3");
                        String product_pic_url5  = jObj.getString("m_pic_url4");
                        String product_pic_url6  = jObj.getString("m_pic_url5");
                        String product_pic_url7  = jObj.getString("m_pic_url6");
                        String product_pic_url8  = jObj.getString("m_pic_url7");
                        hasvideo                  = jObj.getString("m_has_video");
                        // product_id is replaced by the server's m_id, and the chained price
                        // request then uses that value.
                        ProductDetailFragment.this.product_id = jObj.getString("m_id");

                        product_title_tv.setText(product_name);
                        product_text_tv.setText(product_explain);
                        product_category_tv.setText(product_category);
                        if (hasvideo.equals("1"))
                            product_video_iv.setVisibility(View.VISIBLE);
                        else
                            product_video_iv.setVisibility(View.GONE);
                        // Up to eight picture fields are kept in order, and empty strings are
                        // skipped. If only the first and third are non-empty, the list has two
                        // entries.
                        picUrl_list = new ArrayList<>();
                        if(!product_pic_url1.equals("")) picUrl_list.add(product_pic_url1);
                        if(!product_pic_url2.equals("")) picUrl_list.add(product_pic_url2);
                        if(!product_pic_url3.equals("")) picUrl_list.add(product_pic_url3);
                        if(!product_pic_url4.equals("")) picUrl_list.add(product_pic_url4);
                        if(!product_pic_url5.equals("")) picUrl_list.add(product_pic_url5);
                        if(!product_pic_url6.equals("")) picUrl_list.add(product_pic_url6);
                        if(!product_pic_url7.equals("")) picUrl_list.add(product_pic_url7);
                        if(!product_pic_url8.equals("")) picUrl_list.add(product_pic_url8);
                        // The share image is the first picture field even when that field is
                        // empty. setupImageSlider then replaces it with the first kept entry.
                        product_pic_url         = product_pic_url1;
                        if(picUrl_list.size()>0)
                            setupImageSlider();

                        // The price list is requested only after the detail succeeds, so in this
                        // section a failed detail also leaves the prices unloaded.
                        loadPriceList(store_id,ProductDetailFragment.this.product_id,product_copy_id,String.valueOf(current_page_number),String.valueOf(item_count));
                    }
                    else
                    {
                        jObj.getString("error_message");
                        progress_bar.setVisibility(View.GONE);
                        connection_block.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    progress_bar.setVisibility(View.GONE);
                    connection_block.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress_bar.setVisibility(View.GONE);
                connection_block.setVisibility(View.VISIBLE);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sends the copy id that loadProductDetail received, under the key product_id.
                params.put("product_id", product_id);
                return params;
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1));
        strReq.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(strReq);
    }
    /**
     * Clears the back-press handler, then removes this fragment, the same steps as the close
     * button.
     */
    @Override
    public void onBackPressed() {
        ((MenuActivity)getActivity()).setBackPressHandler(null);
        navigator.removeFragment(this);
    }
    /**
     * Filled from the detail response's category id.
     */
    private String category_id;
    private String productDetail_url = "https://app.store.example/sample/getProductDetail.php";

    /**
     * Creates a new adapter with an empty list of its own, so rows reach it only through
     * addPrices. It also attaches the endless scroll listener that requests the next page.
     */
    public void setupPriceList() {
        price_item_list= new ArrayList<>();
        price_list_adapter = new PriceAdapter(getContext(), new ArrayList<PriceItem>(), "PricelistOneProductFragment");
        price_list_adapter.setOnPriceActionListener(new PriceAdapter.PriceActionListener() {

            @Override
            public void onPriceClick(int position, View view) {
            }
            @Override
            public void onPriceLongClick(int position, View view) {
            }
        });
        // The layout manager uses the application context rather than the fragment's.
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext().getApplicationContext(),
                LinearLayoutManager.VERTICAL, false);
        price_list_rv.setLayoutManager(mLayoutManager);
        price_list_rv.setItemAnimator(new DefaultItemAnimator());
        price_list_rv.setAdapter(price_list_adapter);
        price_list_rv.addOnScrollListener(new EndlessScrollListener(mLayoutManager) {
            @Override
            public boolean isLoading() {
                return is_last_page;
            }
            @Override
            public boolean isLastPage() {
                return is_loading;
            }
            @Override
            protected void loadMoreItems() {
                is_loading = true;
                current_page_number += 1;
                loadPriceList(store_id,product_id,product_copy_id,String.valueOf(current_page_number),String.valueOf(item_count));
            }
        });
    }
    /**
     * Called when a screen above this one closes, so it becomes the back-press handler again.
     */
    public void attachToMenu() {
        ((MenuActivity)getActivity()).setBackPressHandler(this);
    }
}
