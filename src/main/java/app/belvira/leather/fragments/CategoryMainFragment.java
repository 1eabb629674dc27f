/*
 * Lists, page by page, the main categories under the header that the parent tab fragment had
 * selected when this view was created. onCreateView copies headerId and headerName from the
 * parent, builds the adapter and scroll listener, then calls requestPage, which posts that header
 * id with the current page number through loadPage. The reply handler appends CategoryItem rows
 * tagged with the header, and manages a trailing loading row while more pages remain. The scroll
 * listener and the reply handler share currentPage, totalPages, allLoaded and loading. Tapping a
 * row animates it, then reports its id and title to the parent's selectionListener as
 * "select_main".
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
import app.belvira.leather.adapter.CategoryAdapter2;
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
 * Needs a CategoryTabsFragment as its parent: onCreateView and the click handler cast
 * getParentFragment() to it.
 */
public class CategoryMainFragment extends Fragment {


    private CategoryAdapter2 adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Only the latest page's rows; loadPage replaces the list on each successful reply.
     */
    private ArrayList<CategoryItem> items;
    private LinearLayout emptyView;
    /**
     * 1-based page sent as pagenumber; raised by the scroll listener before a further request, and
     * kept as it is by a retry.
     */
    private int currentPage = 1;
    /**
     * Taken from the reply's page field; while currentPage is below it, a loading row follows the
     * list.
     */
    private int totalPages;
    private View connectionBlock;
    private Button retryButton;
    private boolean allLoaded = false;
    /**
     * Rows per page, posted as itemcount.
     */
    private int pageSize = 20;
    private boolean loading = false;
    private String url = "https://app.store.example/sample/getProductMenuMainConfirm.php";
    /**
     * Copied from the parent in onCreateView; every page request posts it as header_id, and every
     * row carries it together with headerTitle.
     */
    public String headerId;
    public String headerTitle;



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_category_level_main, container, false);

        recyclerView = view.findViewById(R.id.category_list_rv);
        emptyView = view.findViewById(R.id.nothing_layout_category);
        connectionBlock = view.findViewById(R.id.connection_block);
        retryButton = view.findViewById(R.id.try_again_btn);
        refreshLayout = view.findViewById(R.id.swipeRefresh);
        items = new ArrayList<>();
        // Fragment fields survive a view rebuild, so paging is reset and a recreated view starts
        // again from page 1 on a new adapter.
        currentPage = 1;
        allLoaded = false;
        // The RecyclerView's own size is treated as independent of its contents, which spares a
        // full relayout on each append.
        recyclerView.setHasFixedSize(true);

        // Pull-to-refresh stays off; loadPage enables the layout only while a request is pending,
        // to show its spinner.
        refreshLayout.setEnabled(false);
        this.headerId = "";
        this.headerTitle = "";

        // Read once per view, so the header chosen in the parent at that moment decides what every
        // page of this list asks for.
        this.headerId = ((CategoryTabsFragment)getParentFragment()).headerId;
        this.headerTitle = ((CategoryTabsFragment)getParentFragment()).headerName;


        setupRecyclerView();
        // Comes after setupRecyclerView, since the reply handler uses adapter.
        requestPage();

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page number is not changed, so the failed page is asked for again.
                requestPage();
            }
        });

        return view;
    }

    private void requestPage() {
        // Uses the field copied from the parent in onCreateView, not a fresh read of the parent.
        loadPage(headerId, String.valueOf(currentPage), String.valueOf(pageSize));
    }

    private void setupRecyclerView() {


        // Starts empty and grows through appendCategories as pages arrive.
        adapter = new CategoryAdapter2(getContext(), new ArrayList<>());
        adapter.setCategoryListener(new CategoryAdapter2.CategoryClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // The parent hears of the tap only after the animation reports success; the row is
                // then looked up by the position captured when it was tapped.
                AnimationHelper animationHelper = new AnimationHelper(getContext());
                animationHelper.playAnimation(view, "click");
                animationHelper.setListener(new AnimationHelper.AnimationEndListener() {
                    @Override
                    public void onAnimationFinished(boolean success) {
                        if (success) {
                            // Any exception from the lookup or the parent call is caught, and the
                            // tap then does nothing.
                            try {

                                String id = adapter.getCategoryId(position);
                                String title = adapter.getCategoryTitle(position);
                                ((CategoryTabsFragment)getParentFragment()).selectionListener.select(id,title,"select_main");
                            } catch (Exception exception) {

                            }

                        }
                    }
                });
            }

            @Override
            public void onItemLongClick(int position, View view) {

            }
        });
        // Vertical, not reversed, on the application context.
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
                // currentPage rises before requestPage so that the next page number is posted; if
                // that call fails, retry asks for the raised page.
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
     * Posts one page request and appends the reply to the list. Network errors and unparsable JSON
     * show the connection block. A reply whose success is not 1 only hides the spinner and leaves
     * the list unchanged; for a later page it shows the block too, whose retry asks for that page
     * again.
     */
    public void loadPage(String headerId, String pagenumber, String itemcount) {

        // Enabled only while this request is pending; every outcome below stops the spinner and
        // disables the layout.
        refreshLayout.setEnabled(true);
        refreshLayout.setRefreshing(true);
        // Clears a block left by an earlier failure before the new attempt.
        connectionBlock.setVisibility(View.GONE);

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            // A body that is not JSON, or one lacking success, page or menus,
                            // throws JSONException and shows the connection block.
                            JSONObject respObj = new JSONObject(response);
                            int success = respObj.getInt("success");


                            if (success == 1) {
                                String page = respObj.getString("page");
                                totalPages = Integer.parseInt(page);
                                connectionBlock.setVisibility(View.GONE);
                                // A new list for each reply, so appendCategories gets only the
                                // rows of this page.
                                items = new ArrayList<>();
                                JSONArray menus = respObj.getJSONArray("menus");
                                for (int i = 0; i < menus.length(); i++) {
                                    JSONObject menu = menus.getJSONObject(i);
                                    String id = menu.getString("m_main_id");
                                    String title = menu.getString("m_main_title");
                                    String item_count = menu.getString("m_item_count");
                                    // The parameter headerId shadows the field, so the row reads
                                    // the field through CategoryMainFragment.this; requestPage
                                    // passes the same value, so both agree.
                                    CategoryItem categoryItem = new CategoryItem(
                                            id,
                                            title,
                                            "",
                                            CategoryMainFragment.this.headerId,
                                            CategoryMainFragment.this.headerTitle,
                                            item_count,
                                            "",
                                            "",
                                            "",
                                            ""
                                    );

                                    // Inserting at index i into the new list keeps the server's
                                    // order, the same as appending.
                                    items.add(i,categoryItem);
                                }


                                refreshLayout.setRefreshing(false);
                                refreshLayout.setEnabled(false);

                                // The loading row was added only after an earlier page that was
                                // not the last, so page 1 has none. With 3 pages, page 2 swaps the
                                // row out and back in around its rows, and page 3 removes it for
                                // good.
                                if (currentPage != 1) adapter.removeLoadingItem();

                                adapter.appendCategories(items);

                                refreshLayout.setRefreshing(false);


                                // Example: page 1 of 1 fails this test, so allLoaded is set and no
                                // loading row is added.
                                if (currentPage < totalPages) {
                                    adapter.addLoadingItem();
                                } else {

                                    allLoaded = true;

                                }

                                // Cleared only here, so a failed later page leaves it true.
                                loading = false;

                                // Counts everything the adapter now holds, so the empty view
                                // appears only when no page has returned a row.
                                if (adapter.getItemCount() < 1) {
                                    emptyView.setVisibility(View.VISIBLE);

                                } else {
                                    emptyView.setVisibility(View.GONE);
                                }

                            } else {
                                refreshLayout.setRefreshing(false);
                                refreshLayout.setEnabled(false);
                                // On page 1 a refusal shows no block and no retry; on later pages
                                // the block lets the user ask for that page again.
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
                // Sent by Volley as a form-encoded POST body field.
                params.put("header_id", headerId);
                params.put("pagenumber", pagenumber);
                params.put("itemcount", itemcount);
                return params;
            }


        };
        // Add the request to the RequestQueue with modified timeout
        int socketTimeout = 20000; // 20 seconds
        // 20-second initial timeout, with Volley's default number of retries and backoff
        // multiplier.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        request.setRetryPolicy(policy);


        // The fragment is the tag, so cancelAll(this) on the queue can remove its pending
        // requests.
        request.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(request);


    }
}
