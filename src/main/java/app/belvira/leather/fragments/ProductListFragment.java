/*
 * Runs one store's product list screen. It loads products from the server in pages, with a
 * horizontal row of sub-category chips, a search box, a list/grid/slide layout switch and an
 * auto-scrolling ad banner. onCreateView binds the views, resets every filter to "", wires the
 * click handlers and starts the first loads. The filter fields are shared state: requestProducts,
 * requestSubCategories and loadFilteredProducts read them when called, so each handler sets the
 * fields first and then calls one of them. While any filter name or search text is non-empty,
 * updateToolbarListener makes this fragment the MenuActivity back handler, so Back runs
 * resetFilters.
 */
package app.belvira.leather.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import app.belvira.leather.R;
import app.belvira.leather.base.MainApplication;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.adapter.CategoryAdapter;
import app.belvira.leather.adapter.ProductAdapter;
import app.belvira.leather.adapter.ViewPagerAdapter;
import app.belvira.leather.callback.OrderActionListener;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.dialog.ViewTypeDialog;
import app.belvira.leather.model.OrderDetails;
import app.belvira.leather.model.OrderReference;
import app.belvira.leather.model.Seller;
import app.belvira.leather.utils.AnimationHelper;
import app.belvira.leather.utils.AutoSlider;
import app.belvira.leather.utils.EndlessScrollListener;
import app.belvira.leather.utils.FragmentNavigator;
import app.belvira.leather.utils.JalaliDate;
import app.belvira.leather.utils.LocaleHelper;
import app.belvira.leather.utils.NetworkHelper;
import app.belvira.leather.utils.ProgressHelper;
import app.belvira.leather.utils.UserPrefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OrderActionListener {

    /**
     * Rebuilt from the "menus" array of each successful sub-category or search response, then
     * appended to categoryAdapter.
     */
    ArrayList<Seller> subCategories;
    CategoryAdapter categoryAdapter;
    SwipeRefreshLayout refreshLayout;
    RecyclerView categoryRecyclerView;
    View connectionBlock;
    Button tryAgainButton;
    /**
     * Set true by a sub-category response when subCategoryPage is not below subCategoryTotalPages.
     */
    boolean subCategoryEndReached;
    /**
     * Compared with subCategoryPage after each sub-category page to choose between adding a
     * loading row and marking the end.
     */
    int subCategoryTotalPages;
    // تنظیمات API
    private String productsUrl = "https://app.shop.example/sample/getFilterStoreProductList.php";
    private String subCategoriesUrl = "https://app.shop.example/sample/getProductMenuSubConfirm.php";
    private String searchProductsUrl = "https://app.shop.example/sample/getSubMenuFilterForProducts.php";
    private String adsUrl = "https://app.shop.example/sample/getAds.php";
    /**
     * 1-based page index, sent as "pagenumber". Every fresh load sets it back to 1, and the
     * endless scroll listener increments it.
     */
    private int productPage = 1;
    /**
     * Set true once a response shows productPage has reached lastPageNumber. Every fresh load
     * clears it.
     */
    private boolean productEndReached = false;
    /**
     * Sent as "itemcount", the number of products the server returns per page.
     */
    private int productPageSize = 20;
    private ProductAdapter productAdapter;
    /**
     * Replaced by each successful ads response. The same list is handed to both the AutoSlider and
     * the pager adapter.
     */
    private ArrayList<OrderReference> ads;
    // منابع رابط کاربری
    private RecyclerView productRecyclerView;
    private LinearLayout emptyLayout;
    private View rootView;
    /**
     * One of "list", "grid" or "slide". setupProductList uses it to pick the layout manager and
     * also passes it to ProductAdapter.
     */
    private String viewType;
    /**
     * Sent as "current_product_id" with every product request. onCreateView sets it to "".
     */
    private String storeFilterId;
    /**
     * Copied from MenuActivity.shopId when the view is created, then sent as "store_id" with
     * product and search requests.
     */
    private String storeId;

    private Button catalogButton;
    private RelativeLayout filterCategoryLayout;
    private RelativeLayout categoryLayout;
    private RelativeLayout callLayout;
    private RelativeLayout showTypeLayout;
    private ImageView categoryImage;
    private ImageView showTypeImage;
    private TextView categoryTextView;
    private TextView searchTextView;
    private ViewPager bannerPager;
    /**
     * Replaced on each setupProductList call. The endless scroll listener created in the same call
     * keeps the instance it was built with.
     */
    private LinearLayoutManager layoutManager;
    /**
     * One helper shared by every click handler. Each handler starts the click animation and then
     * sets an end listener that acts only when it reports success.
     */
    private AnimationHelper clickFeedback;
    // متغیرهای فیلتر
    private String searchText;
    /**
     * Set or cleared by chip selection and sent as "category_id". updateToolbarListener does not
     * look at it, only at the names.
     */
    private String selectedCategoryId;
    private String selectedCategoryName;
    /**
     * Set from a CategoryTabsFragment pick. It is sent as "main_category_id" for products and as
     * "main_id" for sub-category and search requests.
     */
    private String selectedSubCategoryId;
    private String selectedSubCategoryName;
    private FragmentNavigator fragmentNavigator;
    /**
     * Created on each search-box click. It is also passed as arguments to the CategoryTabsFragment
     * opened from filterCategoryLayout, and stays null until the search box has been clicked once.
     */
    private Bundle searchBundle;
    private ProgressHelper progressHelper;
    private DatabaseManager cartDatabase;
    /**
     * Per-page buffer: the product response handler clears it, fills it with that page's items and
     * passes it to productAdapter.addProducts.
     */
    private List<OrderDetails> products;
    private ProgressDialog progressDialog;
    /**
     * Parsed from the "page" field of each successful product response and compared with
     * productPage to decide whether more pages follow.
     */
    private int lastPageNumber;
    /**
     * Set true by loadMoreItems before the next page is requested. Set false again once a product
     * or sub-category page has been applied.
     */
    boolean loadingMore = false;
    /**
     * Sent as "pagenumber" by requestSubCategories and loadFilteredProducts. The shown code sets
     * it to 1 and never advances it.
     */
    int subCategoryPage = 1;
    /**
     * Sent as "itemcount" for sub-category and search requests.
     */
    private int subCategoryPageSize = 20;

    /**
     * Builds a new empty ProductAdapter, layout manager and endless scroll listener and attaches
     * them to productRecyclerView. Callers run it before each page-1 load so the list starts
     * empty. addOnScrollListener adds rather than replaces, so listeners from earlier calls stay
     * registered on the same RecyclerView.
     */
    private void setupProductList(String type) {
        productAdapter = new ProductAdapter(getContext(), new ArrayList<>(), R.id.nav_frame, "KalaFragment", type);
        productAdapter.setOnItemClickListener(new ProductAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // Navigation waits for the click animation; it happens only if the end listener
                // reports success.
                clickFeedback.playAnimation(view, "click");
                clickFeedback.setListener(new AnimationHelper.AnimationEndListener() {
                    @Override
                    public void onAnimationFinished(boolean success) {
                        if (success) {
                            // Every value placed in args is read from the adapter at the position
                            // captured when the row was clicked.
                            String storeIdStr = productAdapter.getStoreId(position);
                            String nameStr = productAdapter.getTitle(position);
                            String explainStr = productAdapter.getFullText(position);
                            String imageUrl = productAdapter.getImageUrl(position);
                            // The fragment now in nav_frame decides between replacing and adding.
                            // getContext() is cast to FragmentActivity, so the host must be one.
                            Fragment current = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.nav_frame);
                            ProductDetailFragment detailFragment = new ProductDetailFragment();
                            Bundle args = new Bundle();
                            args.putString("view_store_id", storeIdStr);
                            args.putString("view_product_id", productAdapter.getProductId(position));
                            args.putString("view_product_copy_id", productAdapter.getCopyId(position));
                            args.putString("view_product_name", nameStr);
                            args.putString("view_product_explain", explainStr);
                            args.putString("view_product_pic_url", imageUrl);
                            args.putString("view_product_category", productAdapter.getCategoryTitle(position));
                            args.putString("view_product_category_id", productAdapter.getCategoryId(position));
                            args.putStringArrayList("view_product_picurl_list", productAdapter.getImagePaths(position));
                            args.putString("view_has_video", productAdapter.getVideoFlag(position));
                            detailFragment.setArguments(args);
                            // If a detail screen is already showing, it is replaced so detail
                            // screens do not stack. Otherwise the detail is added on top, leaving
                            // this list beneath it.
                            if (current instanceof ProductDetailFragment) {
                                fragmentNavigator.replaceFragment(detailFragment);
                            } else {
                                fragmentNavigator.addFragmentToContainer(detailFragment, R.id.nav_frame);
                            }
                            // Rebinds the clicked row when the detail screen reports that its cart
                            // entry was added, edited or removed, so the row shows its new cart
                            // state. The position is the one captured at click time.
                            detailFragment.setCartListener(new ProductDetailFragment.CartChangeListener() {
                                @Override
                                public void onCartChanged(boolean added, boolean removed) {
                                    if (added || removed) {
                                        productAdapter.notifyItemChanged(position);
                                    }
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onItemLongClick(int position, View view) {
            }
        });
        // 2 is the column count. Every type other than "grid",
        // including "slide", gets a single vertical column.
        layoutManager = type.equals("grid")
                ? new GridLayoutManager(getContext().getApplicationContext(), 2, GridLayoutManager.VERTICAL, false)
                : new LinearLayoutManager(getContext().getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        productRecyclerView.setLayoutManager(layoutManager);
        productRecyclerView.setItemAnimator(new DefaultItemAnimator());
        productRecyclerView.setAdapter(productAdapter);
        productRecyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public boolean isLoading() {
                return productEndReached;
            }

            @Override
            public boolean isLastPage() {
                return loadingMore;
            }

            // Loads the next page with whatever filters are set when the scroll triggers. The
            // response handler removes the loading row and appends the new items.
            @Override
            protected void loadMoreItems() {
                loadingMore = true;
                productPage++;
                requestProducts();
            }
        });
    }

    /**
     * Builds a new, empty chip adapter with activeCategory as its initial selection and attaches
     * it to the horizontal chip list. Picking or unpicking a chip changes only selectedCategoryId
     * and selectedCategoryName, then reloads products from page 1.
     */
    private void setupCategoryList(String activeCategory) {
        categoryAdapter = new CategoryAdapter(getContext(), new ArrayList<>(), activeCategory);
        categoryAdapter.setOnItemClickListener(new CategoryAdapter.CategoryClickListener() {
            // Plain chip clicks and long clicks do nothing here; selection changes come through
            // the change listener below.
            @Override
            public void onItemClick(int position, View view) {
            }

            @Override
            public void onItemLongClick(int position, View view) {
            }
        });
        categoryAdapter.setOnCategoryChangeListener(new CategoryAdapter.CategoryChangeListener() {
            @Override
            public void onCategoryChanged(boolean added, boolean removed, String id, String title) {
                // A chip added selects its id and title, and a chip removed clears them. If
                // neither flag is set, the method returns before reloading.
                if (added) {
                    selectedCategoryId = id;
                    selectedCategoryName = title;
                } else {
                    if (!removed) {
                        return;
                    }
                    selectedCategoryId = "";
                    selectedCategoryName = "";
                }
                reloadProducts(true);
            }
        });
        // Horizontal, so the chips scroll sideways.
        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(getContext().getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        categoryRecyclerView.setItemAnimator(new DefaultItemAnimator());
        categoryRecyclerView.setAdapter(categoryAdapter);
    }

    /**
     * Restarts product paging at page 1 with the current filter fields. The back handler is
     * updated first so it matches those fields, and the old adapter is cleared before a new one
     * replaces it. The search handler, the chip listener, the category pickers and successful
     * search responses all call it.
     */
    private void reloadProducts(boolean retainFilter) {
        updateToolbarListener();
        progressHelper.detach(getActivity());
        productPage = 1;
        productEndReached = false;
        productAdapter.clear();
        setupProductList(viewType);
        requestProducts();
    }

    /**
     * Returns to the unfiltered state. With no search and no selected names it only unregisters
     * the back handler. Otherwise it clears every filter field and its UI, shows the catalog
     * button and requests page 1 of products and sub-categories again. For example, with
     * searchText "bag" and empty names, the full reset runs and both requests go out with empty
     * filter strings.
     */
    private void resetFilters() {
        if (searchText.equals("") && selectedCategoryName.equals("") && selectedSubCategoryName.equals("")) {
            clearToolbarListener();
            return;
        }
        clearToolbarListener();
        categoryLayout.setVisibility(View.GONE);
        categoryRecyclerView.setVisibility(View.GONE);
        categoryTextView.setText("");
        selectedCategoryId = "";
        selectedCategoryName = "";
        selectedSubCategoryId = "";
        selectedSubCategoryName = "";
        searchTextView.setText("");
        searchText = "";
        productPage = 1;
        productEndReached = false;
        // The sub-category chips are fetched again from page 1 for the now-empty sub-category id.
        subCategoryPage = 1;
        catalogButton.setVisibility(View.VISIBLE);
        setupProductList(viewType);
        // Clears the adapter just built on the line above. It is not the adapter that held the
        // filtered results.
        productAdapter.clear();
        setupCategoryList("");
        categoryRecyclerView.setVisibility(View.GONE);
        categoryAdapter.clear();
        requestProducts();
        requestSubCategories();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        rootView = inflater.inflate(R.layout.fragment_products, container, false);
        productRecyclerView = rootView.findViewById(R.id.picture_list_rv);
        emptyLayout = rootView.findViewById(R.id.nothing_layout_kala);
        connectionBlock = rootView.findViewById(R.id.connection_block);
        tryAgainButton = rootView.findViewById(R.id.try_again_btn);
        refreshLayout = rootView.findViewById(R.id.swipeRefresh);
        searchTextView = rootView.findViewById(R.id.kala_search_tv);
        filterCategoryLayout = rootView.findViewById(R.id.filter_category_rl);
        categoryLayout = rootView.findViewById(R.id.category_rl);
        categoryImage = rootView.findViewById(R.id.category_img);
        categoryTextView = rootView.findViewById(R.id.category_tv);
        categoryRecyclerView = rootView.findViewById(R.id.category_horizontal_list_rv);
        showTypeLayout = rootView.findViewById(R.id.show_type_rl);
        showTypeImage = rootView.findViewById(R.id.show_type_iv);
        bannerPager = rootView.findViewById(R.id.slide_view_pager);
        catalogButton = rootView.findViewById(R.id.catalog_btn);
        callLayout = rootView.findViewById(R.id.call_rl);
        // The helpers below are built with getContext(), so they are tied to what it returns while
        // this view is being created.
        progressHelper = new ProgressHelper(getContext());
        cartDatabase = new DatabaseManager(getContext());
        // Built non-cancelable, so Back cannot dismiss it while it is shown.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        UserPrefs userPrefs = new UserPrefs(getContext());
        fragmentNavigator = new FragmentNavigator(getContext());
        NetworkHelper networkHelper = new NetworkHelper(getContext());
        clickFeedback = new AnimationHelper(getContext());
        // The banner stays hidden until an ads response with at least one entry arrives.
        bannerPager.setVisibility(View.GONE);
        subCategoryPage = 1;
        subCategories = new ArrayList<>();
        categoryRecyclerView.setVisibility(View.GONE);
        productPage = 1;
        productEndReached = false;
        refreshLayout.setOnRefreshListener(this);
        productRecyclerView.setHasFixedSize(true);
        products = new ArrayList<>();
        searchText = "";
        selectedCategoryName = "";
        selectedCategoryId = "";
        selectedSubCategoryName = "";
        selectedSubCategoryId = "";
        storeFilterId = "";
        // Read once here. A later change to MenuActivity.shopId reaches requests only after the
        // view is created again.
        storeId = MenuActivity.shopId;
        viewType = "list";
        showTypeImage.setImageResource(R.drawable.ic_baseline_view_list_24);
        categoryTextView.setText(selectedCategoryName);
        // Both fields were just set to "", so this always takes the hide branch when the view is
        // created.
        if (selectedCategoryId.equals("") || selectedCategoryName.equals("")) {
            categoryLayout.setVisibility(View.GONE);
        } else {
            categoryLayout.setVisibility(View.VISIBLE);
            categoryTextView.setText(selectedCategoryName);
        }
        catalogButton.setVisibility(View.VISIBLE);
        catalogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickFeedback.playAnimation(v, "click");
                clickFeedback.setListener(new AnimationHelper.AnimationEndListener() {
                    @Override
                    public void onAnimationFinished(boolean success) {
                        if (success) {
                            // Marks bottom menu item at index 1 as checked before swapping in
                            // CatalogFragment, so the menu matches the screen.
                            MenuActivity.bottomMenu.getItem(1).setChecked(true);
                            fragmentNavigator.replaceFragmentInContainer(new CatalogFragment(), R.id.nav_frame);
                        }
                    }
                });
            }
        });
        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks bottom menu item at index 3 as checked before swapping in
                // ShopInfoFragment.
                MenuActivity.bottomMenu.getItem(3).setChecked(true);
                fragmentNavigator.replaceFragmentInContainer(new ShopInfoFragment(), R.id.nav_frame);
            }
        });
        // Opens CategoryTabsFragment over this list. A pick that comes back switches the filter to
        // that sub-category.
        categoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryTabsFragment categoryTabs = new CategoryTabsFragment();
                fragmentNavigator.addFragmentToContainer(categoryTabs, R.id.nav_frame);
                categoryTabs.setNavigationListener(new CategoryTabsFragment.NavigationListener() {
                    @Override
                    public void navigate(String mainCategoryId, String mainCategoryName, String subCategoryId, String subCategoryName, String parentMenuId, String parentMenuName, String sourceFragment) {
                        // Picks with an empty sub-category id or name are ignored and leave the
                        // current filters unchanged.
                        if (subCategoryId.equals("") || subCategoryName.equals("")) {
                            return;
                        }
                        // Clears the chip selection and the search so that only the picked
                        // sub-category filters the products.
                        selectedCategoryName = "";
                        selectedCategoryId = "";
                        selectedSubCategoryId = subCategoryId;
                        selectedSubCategoryName = subCategoryName;
                        searchText = "";
                        searchTextView.setText("");
                        catalogButton.setVisibility(View.GONE);
                        updateToolbarListener();
                        categoryLayout.setVisibility(View.VISIBLE);
                        categoryTextView.setText(selectedSubCategoryName);
                        categoryRecyclerView.setVisibility(View.GONE);
                        // The chip adapter is rebuilt and its chips fetched for the new
                        // sub-category before products reload from page 1.
                        setupCategoryList("");
                        requestSubCategories();
                        reloadProducts(true);
                    }
                }
                );
            }
        });
        // Clears the category and sub-category filters. The reload path then depends on whether a
        // search is still active.
        categoryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCategoryName = "";
                selectedCategoryId = "";
                selectedSubCategoryId = "";
                selectedSubCategoryName = "";
                categoryLayout.setVisibility(View.GONE);
                categoryTextView.setText("");
                updateToolbarListener();
                // With a search still active, loading goes through the search endpoint. Its
                // success handler refreshes the chips and then reloads products.
                if (!searchText.equals("")) {
                    categoryRecyclerView.setVisibility(View.GONE);
                    categoryAdapter.clear();
                    setupCategoryList("");
                    loadFilteredProducts(false);
                } else {
                    // Without a search, the screen returns to the plain list: catalog button
                    // shown, chips and products fetched again unfiltered.
                    catalogButton.setVisibility(View.VISIBLE);
                    categoryRecyclerView.setVisibility(View.GONE);
                    categoryAdapter.clear();
                    setupCategoryList("");
                    requestSubCategories();
                    reloadProducts(true);
                }
            }
        });
        // Same flow as the category label, but it runs only after the click animation succeeds,
        // and it hands searchBundle to the tabs fragment.
        filterCategoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickFeedback.playAnimation(v, "click");
                clickFeedback.setListener(new AnimationHelper.AnimationEndListener() {
                    @Override
                    public void onAnimationFinished(boolean success) {
                        if (success) {
                            CategoryTabsFragment categoryTabs = new CategoryTabsFragment();
                            // searchBundle is null here until the search box has been clicked at
                            // least once.
                            categoryTabs.setArguments(searchBundle);
                            fragmentNavigator.addFragmentToContainer(categoryTabs, R.id.nav_frame);
                            categoryTabs.setNavigationListener(new CategoryTabsFragment.NavigationListener() {
                                @Override
                                public void navigate(String mainCategoryId, String mainCategoryName, String subCategoryId, String subCategoryName, String parentMenuId, String parentMenuName, String sourceFragment) {
                                    if (subCategoryId.equals("") || subCategoryName.equals("")) {
                                        return;
                                    }
                                    selectedCategoryName = "";
                                    selectedCategoryId = "";
                                    selectedSubCategoryId = subCategoryId;
                                    selectedSubCategoryName = subCategoryName;
                                    searchText = "";
                                    searchTextView.setText("");
                                    catalogButton.setVisibility(View.GONE);
                                    updateToolbarListener();
                                    categoryLayout.setVisibility(View.VISIBLE);
                                    categoryTextView.setText(selectedSubCategoryName);
                                    categoryRecyclerView.setVisibility(View.GONE);
                                    setupCategoryList("");
                                    requestSubCategories();
                                    reloadProducts(true);
                                }
                            }
                            );
                        }
                    }
                });
            }
        });
        searchTextView.setText(searchText);
        // Opens SearchFragment with the current box text, trimmed, under the key "search_text".
        // The result it reports becomes the new search filter.
        searchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = searchTextView.getText().toString().trim();
                SearchFragment searchFragment = new SearchFragment();
                searchBundle = new Bundle();
                searchBundle.putString("search_text", query);
                searchFragment.setArguments(searchBundle);
                fragmentNavigator.addFragmentToContainer(searchFragment, R.id.nav_frame);
                searchFragment.setSearchListener(new SearchFragment.OnSearchListener() {
                    @Override
                    public void onSearch(String result) {
                        // An empty result is accepted too. It clears the search, shows the catalog
                        // button again and still runs the filtered load with an empty term.
                        searchText = result;
                        searchTextView.setText(searchText);
                        // Only the chip selection is cleared. A selected sub-category stays and is
                        // sent as "main_id" with the search.
                        selectedCategoryId = "";
                        selectedCategoryName = "";
                        if (result.equals("")) {
                            catalogButton.setVisibility(View.VISIBLE);
                        } else {
                            catalogButton.setVisibility(View.GONE);
                        }
                        updateToolbarListener();
                        progressHelper.detach(getActivity());
                        productPage = 1;
                        productEndReached = false;
                        productAdapter.clear();
                        setupProductList(viewType);
                        categoryRecyclerView.setVisibility(View.GONE);
                        categoryAdapter.clear();
                        setupCategoryList("");
                        // Fetches the chips for the term first. The success path of
                        // loadSearchProducts then calls reloadProducts, so products load after the
                        // chips.
                        loadFilteredProducts(false);
                    }
                }
                );
            }
        });
        // Opens ViewTypeDialog with the current type preselected. A chosen type rebuilds the list
        // in that layout from page 1.
        showTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickFeedback.playAnimation(v, "click");
                clickFeedback.setListener(new AnimationHelper.AnimationEndListener() {
                    @Override
                    public void onAnimationFinished(boolean success) {
                        if (success) {
                            ViewTypeDialog typeDialog = new ViewTypeDialog(getContext());
                            typeDialog.show(viewType);
                            typeDialog.setListener(new ViewTypeDialog.OnTypeSelectedListener() {
                                @Override
                                public void onTypeSelected(String type) {
                                    // Any other type falls through to the default case, which
                                    // selects "list".
                                    switch (type) {
                                        case "list":
                                            viewType = "list";
                                            showTypeImage.setImageResource(R.drawable.ic_baseline_view_list_24);
                                            break;
                                        case "grid":
                                            viewType = "grid";
                                            showTypeImage.setImageResource(R.drawable.ic_baseline_grid_view_24);
                                            break;
                                        case "slide":
                                            viewType = "slide";
                                            showTypeImage.setImageResource(R.drawable.ic_baseline_view_slide_24);
                                            break;
                                        default:
                                            viewType = "list";
                                            showTypeImage.setImageResource(R.drawable.ic_baseline_view_list_24);
                                            break;
                                    }
                                    // A new layout needs a new adapter and layout manager, so
                                    // paging restarts at page 1 and keeps the current filters.
                                    productPage = 1;
                                    productEndReached = false;
                                    productAdapter.clear();
                                    setupProductList(viewType);
                                    progressHelper.detach(getActivity());
                                    updateToolbarListener();
                                    requestProducts();
                                }
                            }
                            );
                        }
                    }
                }
                );
            }
        });
        // searchText was set to "" above, so on view creation the else branch runs: chips and page
        // 1 of products are requested directly.
        if (!searchText.equals("")) {
            setupProductList(viewType);
            setupCategoryList("");
            loadFilteredProducts(true);
        } else {
            setupCategoryList("");
            requestSubCategories();
            setupProductList(viewType);
            requestProducts();
        }
        // Today's date is formatted as year-month-day, split on "-" into three integers and
        // converted by JalaliDate. Its formatted result is sent as "current_date" with the saved
        // language and the shop id.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String[] dateParts = dateStr.split("-");
        int y = Integer.valueOf(dateParts[0]);
        int m = Integer.valueOf(dateParts[1]);
        int d = Integer.valueOf(dateParts[2]);
        JalaliDate jalali = new JalaliDate(y, m, d);
        loadAds(jalali.format(), LocaleHelper.getSavedLanguage(getContext()), MenuActivity.shopId);
        productRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
            }

        }
        );
        // With every filter empty at this point, this clears the back handler on the MenuActivity.
        updateToolbarListener();
        return rootView;
    }

    /**
     * Posts one page request for the sub-categories under mainId. On success=1 it turns each
     * "menus" entry into a Seller, removes the loading row if this is not page 1, appends the
     * items and adds a loading row if more pages remain. A failure, another success value or a
     * parse error hides the chip list.
     */
    public void loadSubCategories(final String mainId, final String page, final String pageSize) {
        // A POST, so getParams is sent as a form body.
        Request<String> subRequest = new StringRequest(Request.Method.POST, subCategoriesUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("success") == 1) {
                                subCategories = new ArrayList<>();
                                JSONArray menuArray = json.getJSONArray("menus");
                                for (int i = 0; i < menuArray.length(); i++) {
                                    JSONObject item = menuArray.getJSONObject(i);
                                    String id = item.getString("m_sub_id");
                                    String title = item.getString("m_sub_title");
                                    String count = item.getString("m_item_count");
                                    // Each chip Seller carries the requested mainId as its last
                                    // field, with two empty strings in between.
                                    Seller cat = new Seller(id, title, "", "", mainId);
                                    subCategories.add(cat);
                                }
                                if (subCategoryPage != 1) {
                                    categoryAdapter.removeLoadingItem();
                                }
                                categoryAdapter.addItems(subCategories);
                                if (subCategoryPage < subCategoryTotalPages) {
                                    categoryAdapter.addLoadingItem();
                                } else {
                                    subCategoryEndReached = true;
                                }
                                loadingMore = false;
                                // The chip row is shown only when the adapter holds at least one
                                // item.
                                if (categoryAdapter.getItemCount() < 1) {
                                    categoryRecyclerView.setVisibility(View.GONE);
                                } else {
                                    categoryRecyclerView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                categoryRecyclerView.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            categoryRecyclerView.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                categoryRecyclerView.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("main_id", mainId);
                params.put("pagenumber", page);
                params.put("itemcount", pageSize);
                return params;
            }
        };
        // Volley timeout of 20000 ms with one retry. A backoff multiplier of 1.0 raises the
        // timeout by 20000 ms, so the retry waits up to 40000 ms.
        subRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
        // Tagging with this fragment groups all its requests, so RequestQueue.cancelAll(tag) can
        // drop them together.
        subRequest.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(subRequest);
    }

    /**
     * Posts one product page request with the given filters; getParams shows which server key each
     * argument fills. The refresh spinner is shown only for page "1". On success=1 the page is
     * parsed and appended. Anything else shows the connection block, whose retry button calls
     * requestProducts with the fields as they are when tapped.
     */
    public void loadProducts(final String customProductId, final String targetStoreId, final String mainId, final String categoryId, final String searchTerm, final String page, final String pageSize) {
        connectionBlock.setVisibility(View.GONE);
        if (page.equals("1")) {
            refreshLayout.setRefreshing(true);
        }
        Request<String> productRequest = new StringRequest(Request.Method.POST, productsUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("success") == 1) {
                                String pageNumberStr = json.getString("page");
                                lastPageNumber = Integer.parseInt(pageNumberStr);
                                // products holds only this page's items. Earlier pages are already
                                // in the adapter.
                                products.clear();
                                JSONArray productsArray = json.getJSONArray("reserves");
                                for (int i = 0; i < productsArray.length(); i++) {
                                    JSONObject item = productsArray.getJSONObject(i);
                                    String copyId = item.getString("m_product_copy_id");
                                    String mId = item.getString("m_id");
                                    String title = item.getString("m_title");
                                    String summary = item.getString("m_full_text");
                                    String catTitle = item.getString("m_menu_category_title");
                                    String catId = item.getString("m_menu_category_id");
                                    String mainIdVal = item.getString("m_menu_main_id");
                                    String headerId = item.getString("m_menu_header_id");
                                    String jobId = item.getString("m_sub_job_id");
                                    String jobCatId = item.getString("m_main_job_id");
                                    String store = item.getString("m_store_id");
                                    String shenase = item.getString("m_shenase");
                                    String country = item.getString("m_country_id");
                                    String pic1 = item.getString("m_pic_url");
                                    String pic2 = item.getString("m_pic_url2");
                                    String pic3 = item.getString("m_pic_url3");
                                    String pic4 = item.getString("m_pic_url4");
                                    String pic5 = item.getString("m_pic_url5");
                                    String pic6 = item.getString("m_pic_url6");
                                    String pic7 = item.getString("m_pic_url7");
                                    String pic8 = item.getString("m_pic_url8");
                                    String price = item.getString("m_price");
                                    String videoFlag = item.getString("m_has_video");
                                    // Collects the non-empty picture URLs in order. For example,
                                    // pic1 and pic3 set with the rest "" gives [pic1, pic3]. pic1
                                    // is also passed on its own as the main image, even when it is
                                    // "".
                                    ArrayList<String> imageUrls = new ArrayList();
                                    if (!pic1.equals("")) {
                                        imageUrls.add(pic1);
                                    }
                                    if (!pic2.equals("")) {
                                        imageUrls.add(pic2);
                                    }
                                    if (!pic3.equals("")) {
                                        imageUrls.add(pic3);
                                    }
                                    if (!pic4.equals("")) {
                                        imageUrls.add(pic4);
                                    }
                                    if (!pic5.equals("")) {
                                        imageUrls.add(pic5);
                                    }
                                    if (!pic6.equals("")) {
                                        imageUrls.add(pic6);
                                    }
                                    if (!pic7.equals("")) {
                                        imageUrls.add(pic7);
                                    }
                                    if (!pic8.equals("")) {
                                        imageUrls.add(pic8);
                                    }
                                    OrderDetails product = new OrderDetails(mId, copyId, pic1, title, summary, jobId, jobCatId,
                                            store, catId, catTitle, mainIdVal, headerId, shenase, country, imageUrls, price, videoFlag);
                                    // The buffer was cleared above, so index i always equals the
                                    // current size and this appends.
                                    products.add(i, product);
                                }
                                // Opened only once every item has parsed, so an item missing a
                                // key leaves no database open.
                                cartDatabase.open();
                                cartDatabase.close();
                                // From page 2 on, the loading row added after the previous page is
                                // removed before the new items are appended.
                                if (productPage != 1) {
                                    productAdapter.removeLoadingItem();
                                }
                                productAdapter.addProducts(products);
                                refreshLayout.setRefreshing(false);
                                // With lastPageNumber 3, pages 1 and 2 end with a loading row;
                                // page 3 sets productEndReached and adds none.
                                if (productPage < lastPageNumber) {
                                    productAdapter.addLoadingItem();
                                } else {
                                    productEndReached = true;
                                }
                                loadingMore = false;
                                // The empty layout is shown only when the adapter holds no items
                                // after this page.
                                if (productAdapter.getItemCount() < 1) {
                                    emptyLayout.setVisibility(View.VISIBLE);
                                } else {
                                    emptyLayout.setVisibility(View.GONE);
                                }
                            } else {
                                // A reply with success other than 1 is handled like a network
                                // failure: spinner stopped, connection block shown, retry wired.
                                refreshLayout.setRefreshing(false);
                                connectionBlock.setVisibility(View.VISIBLE);
                                tryAgainButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        requestProducts();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            refreshLayout.setRefreshing(false);
                            connectionBlock.setVisibility(View.VISIBLE);
                            tryAgainButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    requestProducts();
                                }
                            });
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        refreshLayout.setRefreshing(false);
                        connectionBlock.setVisibility(View.VISIBLE);
                        tryAgainButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestProducts();
                            }
                        });
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("store_id", targetStoreId);
                params.put("pagenumber", page);
                params.put("itemcount", pageSize);
                params.put("main_category_id", mainId);
                params.put("category_id", categoryId);
                params.put("current_product_id", customProductId);
                params.put("search_text", searchTerm);
                return params;
            }
        };
        productRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
        productRequest.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(productRequest);
    }

    /**
     * Sends the search term with the sub-category id. The response is parsed as sub-category
     * "menus", like loadSubCategories, and fills the chip row. On success it then calls
     * reloadProducts, which fetches the product list through productsUrl with searchText. On
     * failure the retry button calls loadFilteredProducts with the same continueLoading flag.
     */
    public void loadSearchProducts(final String targetStoreId, final String mainId, final String term, final String page, final String pageSize, final boolean continueLoading) {
        connectionBlock.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        // Unlike loadProducts, the spinner starts for every page. reloadProducts then starts a
        // product request, and that response stops it.
        refreshLayout.setRefreshing(true);
        Request<String> searchRequest = new StringRequest(Request.Method.POST, searchProductsUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("success") == 1) {
                                subCategories = new ArrayList<>();
                                JSONArray menuArray = json.getJSONArray("menus");
                                for (int i = 0; i < menuArray.length(); i++) {
                                    JSONObject item = menuArray.getJSONObject(i);
                                    String id = item.getString("m_sub_id");
                                    String title = item.getString("m_sub_title");
                                    String count = item.getString("m_item_count");
                                    Seller cat = new Seller(id, title, "", "", mainId);
                                    subCategories.add(cat);
                                }
                                if (subCategoryPage != 1) {
                                    categoryAdapter.removeLoadingItem();
                                }
                                categoryAdapter.addItems(subCategories);
                                if (subCategoryPage < subCategoryTotalPages) {
                                    categoryAdapter.addLoadingItem();
                                } else {
                                    subCategoryEndReached = true;
                                }
                                loadingMore = false;
                                if (categoryAdapter.getItemCount() < 1) {
                                    categoryRecyclerView.setVisibility(View.GONE);
                                } else {
                                    categoryRecyclerView.setVisibility(View.VISIBLE);
                                }
                                // Both branches call reloadProducts, so products reload from page
                                // 1 whichever flag was passed.
                                if (continueLoading) {
                                    reloadProducts(false);
                                } else {
                                    reloadProducts(true);
                                }
                            } else {
                                refreshLayout.setRefreshing(false);
                                connectionBlock.setVisibility(View.VISIBLE);
                                tryAgainButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        loadFilteredProducts(continueLoading);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            refreshLayout.setRefreshing(false);
                            connectionBlock.setVisibility(View.VISIBLE);
                            tryAgainButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadFilteredProducts(continueLoading);
                                }
                            });
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                connectionBlock.setVisibility(View.VISIBLE);
                tryAgainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadFilteredProducts(continueLoading);
                    }
                });
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("main_id", mainId);
                params.put("search_text", term);
                params.put("pagenumber", page);
                params.put("itemcount", pageSize);
                params.put("store_id", targetStoreId);
                return params;
            }
        };
        searchRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
        searchRequest.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(searchRequest);
    }

    /**
     * Posts the date, language and store. On success=1 it builds the ad list, sets a new pager
     * adapter and starts auto-scrolling. A failed request or parse error is ignored, leaving the
     * banner as it was; onCreateView has already hidden it.
     */
    public void loadAds(final String dateStr, final String language, final String store) {
        Request<String> adsRequest = new StringRequest(Request.Method.POST, adsUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("success") == 1) {
                                ads = new ArrayList<>();
                                JSONArray reserves = json.getJSONArray("reserves");
                                for (int i = 0; i < reserves.length(); i++) {
                                    JSONObject reserve = reserves.getJSONObject(i);
                                    String id = reserve.getString("m_id");
                                    String title = reserve.getString("m_title");
                                    String image = reserve.getString("m_pic_url");
                                    String startDate = reserve.getString("m_start_date");
                                    String endDate = reserve.getString("m_end_date");
                                    String storeId = reserve.getString("m_store_id");
                                    String visibility = reserve.getString("m_is_show");
                                    OrderReference ad = new OrderReference(id, title, image, startDate, endDate, storeId, visibility);
                                    ads.add(ad);
                                }
                                // The slider is created before the adapter is set, but its
                                // auto-scroll starts only after bannerPager has the adapter.
                                AutoSlider slider = new AutoSlider(getContext(), bannerPager, ads);
                                ViewPagerAdapter adapter = new ViewPagerAdapter(getContext(), ads);
                                bannerPager.setAdapter(adapter);
                                slider.startAutoScroll();
                                // The slider and adapter are created even for zero ads; the banner
                                // is only shown when at least one ad came back.
                                if (ads.size() == 0) {
                                    bannerPager.setVisibility(View.GONE);
                                } else {
                                    bannerPager.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("current_date", dateStr);
                params.put("language", language);
                params.put("store_id", store);
                return params;
            }
        };
        adsRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
        adsRequest.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(adsRequest);
    }

    /**
     * Called through MenuActivity only while updateToolbarListener has registered this fragment,
     * that is, while some filter is active.
     */
    @Override
    public void onBackPressed() {
        resetFilters();
    }

    /**
     * Swipe-to-refresh reloads page 1 with the current filters. It does not clear them or refetch
     * the chips.
     */
    @Override
    public void onRefresh() {
        productPage = 1;
        productEndReached = false;
        setupProductList(viewType);
        // Clears the adapter just built by setupProductList. resetAnimation is then called on it
        // before the request.
        productAdapter.clear();
        productAdapter.resetAnimation();
        requestProducts();
    }

    /**
     * Uses the sub-category paging values, not productPage, so the search request always asks for
     * subCategoryPage.
     */
    public void loadFilteredProducts(boolean continueLoading) {
        loadSearchProducts(storeId, selectedSubCategoryId, searchText, String.valueOf(subCategoryPage), String.valueOf(subCategoryPageSize), continueLoading);
    }

    /**
     * Builds the product request from the shared fields: storeFilterId as current_product_id,
     * selectedSubCategoryId as main_category_id, selectedCategoryId as category_id, plus
     * searchText and the product paging values.
     */
    public void requestProducts() {
        loadProducts(storeFilterId, storeId, selectedSubCategoryId, selectedCategoryId, searchText, String.valueOf(productPage), String.valueOf(productPageSize));
    }

    /**
     * Fetches chips for the selected sub-category id, which is "" when none is picked.
     */
    public void requestSubCategories() {
        loadSubCategories(selectedSubCategoryId, String.valueOf(subCategoryPage), String.valueOf(subCategoryPageSize));
    }

    /**
     * getActivity() must be a MenuActivity. Any other host makes the cast throw ClassCastException.
     */
    public void clearToolbarListener() {
        ((MenuActivity) getActivity()).setBackPressHandler(null);
    }

    /**
     * Registers this fragment as the back handler when any of searchText, selectedCategoryName or
     * selectedSubCategoryName is non-empty, and unregisters it otherwise. For example, searchText
     * "bag" registers it, and clearing all three unregisters it.
     */
    public void updateToolbarListener() {
        if (searchText.equals("") && selectedCategoryName.equals("") && selectedSubCategoryName.equals("")) {
            ((MenuActivity) getActivity()).setBackPressHandler(null);
        } else {
            ((MenuActivity) getActivity()).setBackPressHandler(this);
        }
    }
}
