/*
 * Shows a paged list of header categories for the menu key held by the parent tab fragment,
 * fetched with Volley from a POST endpoint. onCreateView binds the views and builds the adapter
 * and endless-scroll listener in setupRecyclerView. It then asks for page 1 through requestPage,
 * which reads the key from the parent and hands the current page number to loadPage. Each reply is
 * parsed into CategoryItem rows and appended. The scroll listener and the reply handler share
 * currentPage, totalPages, allLoaded and loading. A tapped row plays a click animation, then sends
 * its id and title to the parent's selectionListener with the tag "header".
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
import app.belvira.leather.adapter.CategoryAdapter3;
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
 * Must be a child of a CategoryTabsFragment, because requestPage and the click handler cast
 * getParentFragment() to that type; any other parent ends in a ClassCastException.
 */
public class CategoryHeaderFragment extends Fragment {



    private CategoryAdapter3 adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Holds only the rows of the latest reply, since loadPage swaps in a new list for each page
     * before passing it to the adapter.
     */
    private ArrayList<CategoryItem> items;
    private LinearLayout emptyView;
    /**
     * 1-based page number sent as pagenumber; the scroll listener raises it before each further
     * request, and a retry reuses it unchanged.
     */
    private int currentPage = 1;
    /**
     * Page count taken from the reply's page field and compared with currentPage to decide whether
     * a loading row is needed.
     */
    private int totalPages;
    private View connectionBlock;
    private Button retryButton;
    private boolean allLoaded = false;
    /**
     * Rows asked for per page, sent as itemcount.
     */
    private int pageSize = 20;
    private boolean loading = false;
    private String url = "https://app.store.example/sample/getProductMenuHeaderConfirm.php";
    /**
     * Filled only when a row is tapped, just before the pair is passed to the parent's selection
     * listener, and cleared to empty for each new view.
     */
    private String headerId;

    private String headerTitle;



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_category_level_header, container, false);
        refreshLayout = view.findViewById(R.id.swipeRefresh);
        recyclerView = view.findViewById(R.id.category_list_rv);
        emptyView = view.findViewById(R.id.nothing_layout_category);
        connectionBlock = view.findViewById(R.id.connection_block);
        retryButton = view.findViewById(R.id.try_again_btn);
        items = new ArrayList<>();
        // The fields outlive the view, so paging state is reset here; a recreated view starts
        // again from page 1 with the new adapter built in setupRecyclerView.
        currentPage = 1;
        allLoaded = false;
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip a
        // full layout pass on each append.
        recyclerView.setHasFixedSize(true);
        headerId = "";
        headerTitle = "";

        // Pull-to-refresh stays off; loadPage turns the layout on only while a request is pending,
        // so its spinner can show.
        refreshLayout.setEnabled(false);
        setupRecyclerView();
        // Must follow setupRecyclerView, because the reply handler writes into adapter.
        requestPage();

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // currentPage is left as it is, so a retry asks again for the page that failed.
                requestPage();
            }
        });



        return view;
    }


    private void requestPage() {
        // The key is read from the parent on every call, so a key changed there is used by the
        // next page request.
        String menu_key = ((CategoryTabsFragment)getParentFragment()).menuKey;
        loadPage(menu_key, String.valueOf(currentPage), String.valueOf(pageSize));
    }
    private void setupRecyclerView() {

        // The adapter starts empty, and every successful reply adds its rows through addItems.
        adapter = new CategoryAdapter3(getContext(), new ArrayList<>());
        adapter.setOnItemClickListener(new CategoryAdapter3.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {

                // Selection waits for the animation: only a success result acts, and id and title
                // are then looked up by the position captured at click time.
                AnimationHelper animationHelper = new AnimationHelper(getContext());
                animationHelper.playAnimation(view, "click");
                animationHelper.setListener(new AnimationHelper.AnimationEndListener() {
                    @Override
                    public void onAnimationFinished(boolean success) {
                        if (success) {
                            headerId = adapter.getCategoryId(position);
                            headerTitle = adapter.getCategoryTitle(position);
                            ((CategoryTabsFragment)getParentFragment()).selectionListener.select(headerId,headerTitle,"header");
                        }
                    }
                });



            }

            @Override
            public void onItemLongClick(int position, View view) {

            }
        });
        // Vertical, not reversed, built on the application context.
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
                // currentPage goes up before requestPage so the request posts the next page
                // number; if it fails, the retry button asks for that raised page.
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
     * Posts one page request and fills the list from the reply. The spinner shows until any
     * outcome. A network error or unparsable JSON shows the connection block, while a reply whose
     * success is not 1 only stops the spinner, and shows the block too for a later page, whose
     * retry asks for that page again.
     */
    public void loadPage(String menu_key, String pagenumber, String itemcount) {

        // The layout is enabled only while the request is pending; every outcome below stops the
        // spinner and disables it again.
        refreshLayout.setEnabled(true);
        refreshLayout.setRefreshing(true);
        // Hides a block left by an earlier failure, so a retry starts with it hidden.
        connectionBlock.setVisibility(View.GONE);

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            // A non-JSON body or a missing key throws JSONException, which the
                            // catch below turns into the connection block.
                            JSONObject respObj = new JSONObject(response);
                            int success = respObj.getInt("success");


                            if (success == 1) {
                                String page = respObj.getString("page");
                                totalPages = Integer.parseInt(page);
                                connectionBlock.setVisibility(View.GONE);
                                // A new list for each reply, so addItems receives only this page's
                                // rows.
                                items = new ArrayList<>();
                                JSONArray menus = respObj.getJSONArray("menus");
                                for (int i = 0; i < menus.length(); i++) {
                                    JSONObject menu = menus.getJSONObject(i);
                                    String id = menu.getString("m_header_id");
                                    String title = menu.getString("m_header_title");
                                    String item_count = menu.getString("m_item_count");
                                    // menu_key goes in the third slot; apart from id, title and
                                    // item count, the other slots stay empty.
                                    CategoryItem categoryItem = new CategoryItem(
                                            id,
                                            title,
                                            menu_key,
                                            "",
                                            "",
                                            item_count,
                                            "",
                                            "",
                                            "",
                                            ""
                                    );

                                    items.add(categoryItem);
                                }


                                refreshLayout.setRefreshing(false);
                                refreshLayout.setEnabled(false);

                                // The loading row exists only after an earlier page found more to
                                // come, so page 1 has none to remove. With 3 pages, page 1 adds
                                // the row, page 2 removes it and adds it again after its rows, and
                                // page 3 removes it and sets allLoaded.
                                if (currentPage != 1) adapter.hideLoading();

                                adapter.addItems(items);

                                refreshLayout.setRefreshing(false);


                                // Example: on page 2 of 2 the test fails, so no loading row is
                                // added and paging ends.
                                if (currentPage < totalPages) {
                                    adapter.showLoading();
                                } else {

                                    allLoaded = true;

                                }

                                // Cleared only after a successful reply; a failed later page
                                // leaves it set.
                                loading = false;

                                // Counts whatever the adapter holds after the append, so the empty
                                // view shows only when no page so far has brought a row.
                                if (adapter.getItemCount() < 1) {
                                    emptyView.setVisibility(View.VISIBLE);

                                } else {
                                    emptyView.setVisibility(View.GONE);
                                }

                            } else {
                                refreshLayout.setRefreshing(false);
                                refreshLayout.setEnabled(false);
                                // A page-1 refusal leaves just the empty list with no block; on a
                                // later page the block gives a retry of that same page.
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
                params.put("store_id", menu_key);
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


        // Tagging with the fragment lets the queue drop its pending requests through
        // cancelAll(this).
        request.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(request);


    }
}
