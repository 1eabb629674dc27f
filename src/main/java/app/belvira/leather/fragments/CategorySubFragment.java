/*
 * Shows, page by page, the sub categories of the main category that the parent tab fragment holds
 * when this view is created. onCreateView copies mainId and mainName from the parent, sets up the
 * adapter and scroll listener, then calls requestPage, which hands mainId and the current page
 * number to loadPage. Each successful reply becomes CategoryItem rows that carry the main id and
 * title. Rows are appended, with a trailing loading row while totalPages shows more to come. The
 * scroll listener and the reply handler share currentPage, totalPages, allLoaded and loading. A
 * tapped row animates, then its id and title go to the parent's selectionListener as "select_sub".
 */
package app.belvira.leather.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.belvira.leather.R;
import app.belvira.leather.base.MainApplication;
import app.belvira.leather.adapter.CategoryListAdapter;
import app.belvira.leather.model.CategoryItem;
import app.belvira.leather.utils.AnimationHelper;
import app.belvira.leather.utils.EndlessScrollListener;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Assumes a CategoryTabsFragment parent; onCreateView and the click handler cast
 * getParentFragment() to that type.
 */
public class CategorySubFragment extends Fragment {



    private CategoryListAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private View connectionBlock;
    private Button retryButton;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Only the newest page's rows, because loadPage builds a new list per reply.
     */
    private ArrayList<CategoryItem> items;
    /**
     * 1-based page posted as pagenumber; raised by the scroll listener for each further page, and
     * left alone by a retry.
     */
    private int currentPage = 1;
    /**
     * The page field of the last successful reply; while currentPage is below it, a loading row is
     * kept at the end.
     */
    private int totalPages;
    private boolean allLoaded = false;
    /**
     * Rows asked for per page, posted as itemcount.
     */
    private int pageSize = 20;
    private boolean loading = false;
    private String url = "https://app.store.example/sample/getProductMenuSubConfirm.php";
    /**
     * Holds the parent's mainId, which requests post as main_id.
     */
    private String mainId;
    /**
     * Copied from the parent's mainName and stamped on every row next to mainId.
     */
    private String mainTitle;



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_category_level_sub, container, false);
        recyclerView = view.findViewById(R.id.category_list_rv);
        emptyView = view.findViewById(R.id.nothing_layout_category);
        connectionBlock = view.findViewById(R.id.connection_block);
        retryButton = view.findViewById(R.id.try_again_btn);
        refreshLayout = view.findViewById(R.id.swipeRefresh);
        items = new ArrayList<>();
        // A rebuilt view keeps the old field values, so paging restarts here from page 1 on the
        // new adapter.
        currentPage = 1;
        allLoaded = false;
        // Declares that content changes do not resize the RecyclerView itself, avoiding full
        // relayouts on each append.
        recyclerView.setHasFixedSize(true);

        // Pull-to-refresh stays off; loadPage switches the layout on only while a request is
        // pending.
        refreshLayout.setEnabled(false);
        this.mainId = "";
        this.mainTitle = "";

        // Read once per view creation, so later changes in the parent do not reach this list until
        // its view is rebuilt.
        this.mainId = ((CategoryTabsFragment)getParentFragment()).mainId;
        this.mainTitle =  ((CategoryTabsFragment)getParentFragment()).mainName;

        String headerId = ((CategoryTabsFragment)getParentFragment()).headerId;
        String headerName = ((CategoryTabsFragment)getParentFragment()).headerName;

        setupRecyclerView();
        // setupRecyclerView has to run first, because the reply handler writes to adapter.
        requestPage();

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves currentPage as it is, so the page that failed is requested again.
                requestPage();
            }
        });


        return view;
    }


    private void requestPage() {

        // Passes the mainId field, which holds the parent's mainId, as the main id to post.
        loadPage(mainId, String.valueOf(currentPage), String.valueOf(pageSize));
    }
    private void setupRecyclerView() {

        // The adapter begins with no rows; appendCategories adds each page.
        adapter = new CategoryListAdapter(getContext(), new ArrayList<>());
        adapter.setCategoryListener(new CategoryListAdapter.CategoryListClickListener() {
            @Override
            public void onItemClick(int position, View view) {

                // The parent is told only after the animation ends with success, and the row is
                // read by the position captured at tap time.
                AnimationHelper animationHelper = new AnimationHelper(getContext());
                animationHelper.playAnimation(view, "click");
                animationHelper.setListener(new AnimationHelper.AnimationEndListener() {
                    @Override
                    public void onAnimationFinished(boolean success) {
                        if (success) {
                            String id = adapter.getCategoryId(position);
                            String title = adapter.getCategoryTitle(position);
                            ((CategoryTabsFragment)getParentFragment()).selectionListener.select(id,title,"select_sub");
                        }
                    }
                });
            }

            @Override
            public void onItemLongClick(int position, View view) {

            }
        });
        // Vertical, non-reversed layout on the application context.
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getContext().getApplicationContext(),
                LinearLayoutManager.VERTICAL,
                false
        );
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            protected void loadMoreItems() {
                // currentPage rises before requestPage so the next page number is posted; after a
                // failure, retry repeats that raised page.
                loading = true;
                currentPage +=1;
                requestPage();
            }

            @Override
            public boolean isLoading() {

                return allLoaded;
            }

            @Override
            public boolean isLastPage() {
                return loading;
            }
        });


    }


    /**
     * Posts one page request for mainId and appends the reply. The connection block appears on
     * network error or unparsable JSON. A reply whose success is not 1 only stops the spinner, and
     * for a later page shows the block too, whose retry asks for that page again.
     */
    public void loadPage(String mainId, String pagenumber, String itemcount) {

        // The layout is enabled only while this request is pending; each outcome below stops the
        // spinner and disables it.
        refreshLayout.setEnabled(true);
        refreshLayout.setRefreshing(true);
        // Removes any block from a previous failure before trying again.
        connectionBlock.setVisibility(View.GONE);



        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            // A non-JSON body, or one without success, page or menus, raises
                            // JSONException and the catch shows the connection block.
                            JSONObject respObj = new JSONObject(response);
                            int success = respObj.getInt("success");


                            if (success == 1) {
                                String page = respObj.getString("page");
                                totalPages = Integer.parseInt(page);
                                connectionBlock.setVisibility(View.GONE);
                                // A new list for each reply, so the adapter receives just this
                                // page's rows.
                                items = new ArrayList<>();
                                JSONArray menus = respObj.getJSONArray("menus");
                                for (int i = 0; i < menus.length(); i++) {
                                    JSONObject menu = menus.getJSONObject(i);
                                    String id = menu.getString("m_sub_id");
                                    String title = menu.getString("m_sub_title");
                                    String item_count = menu.getString("m_item_count");
                                    // Each item carries this fragment's mainId and mainTitle
                                    // fields, which hold the parent's mainId and mainName.
                                    CategoryItem categoryItem = new CategoryItem(
                                            id,
                                            title,
                                            "",
                                            CategorySubFragment.this.mainId,
                                            CategorySubFragment.this.mainTitle,
                                            item_count,
                                            "",
                                            "",
                                            "",
                                            ""
                                    );

                                    // Index i on the new list follows the server's order, so this
                                    // matches a plain append.
                                    items.add(i,categoryItem);
                                }


                                refreshLayout.setRefreshing(false);
                                refreshLayout.setEnabled(false);

                                // Only pages after the first can find a loading row to remove.
                                // With 3 pages, page 1 adds it, page 2 removes and re-adds it
                                // after its rows, and page 3 removes it and sets allLoaded.
                                if (currentPage != 1) adapter.removeLoadingItem();

                                adapter.appendCategories(items);

                                refreshLayout.setRefreshing(false);


                                // Example: page 2 of 3 passes and adds a loading row; page 3 of 3
                                // fails the test and ends paging.
                                if (currentPage < totalPages) {
                                    adapter.addLoadingItem();
                                } else {

                                    allLoaded = true;

                                }

                                // Reset only on success; a failed later page leaves it true.
                                loading = false;

                                // Looks at the adapter's whole count after the append, so the
                                // empty view shows only when every page so far came back with no
                                // rows.
                                if (adapter.getItemCount() < 1) {
                                    emptyView.setVisibility(View.VISIBLE);

                                } else {
                                    emptyView.setVisibility(View.GONE);
                                }

                            } else {
                                refreshLayout.setRefreshing(false);
                                refreshLayout.setEnabled(false);
                                // A page-1 refusal shows just the empty list; later pages show the
                                // block, whose retry repeats the page.
                                if (currentPage != 1) connectionBlock.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            refreshLayout.setRefreshing(false);
                            refreshLayout.setEnabled(false);
                            connectionBlock.setVisibility(View.VISIBLE);
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        refreshLayout.setRefreshing(false);
                        refreshLayout.setEnabled(false);
                        connectionBlock.setVisibility(View.VISIBLE);
                    }
                }) {

            @Override
            protected Map<String, String> getParams()  {
                Map<String, String> params = new HashMap<>();
                // The parameter, not the field, is sent; requestPage passes the field, so both
                // hold the same id. Volley posts these as a form-encoded body.
                params.put("main_id", mainId);
                params.put("pagenumber", pagenumber);
                params.put("itemcount", itemcount);
                return params;
            }


        };
        // Add the request to the RequestQueue with modified timeout
        int socketTimeout = 20000; // 20 seconds
        // 20-second initial timeout, with Volley's default retry count and backoff multiplier.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        request.setRetryPolicy(policy);



        // Tagging with the fragment allows cancelAll(this) on the shared queue to drop its pending
        // requests.
        request.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(request);


    }
}
