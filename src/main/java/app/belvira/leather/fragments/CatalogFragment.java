/*
 * Lists a shop's catalogs in pages fetched by POST and opens the tapped catalog's images.
 * onCreateView builds the list and asks for page 1. Scrolling toward the end advances pageNumber
 * and asks again, and each reply appends its items, plus a trailing loading row while pages
 * remain. Pull-to-refresh rebuilds the adapter and restarts at page 1, while the retry button
 * re-asks for the current pageNumber. The scroll listener and the response handler share
 * pageNumber, totalPages, allLoaded and loading.
 */
package app.belvira.leather.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.belvira.leather.R;
import app.belvira.leather.base.MainApplication;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.adapter.CatalogAdapter;
import app.belvira.leather.model.CatalogItem;
import app.belvira.leather.utils.AnimationHelper;
import app.belvira.leather.utils.EndlessScrollListener;
import app.belvira.leather.utils.FragmentNavigator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class CatalogFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView catalogList;
    private CatalogAdapter catalogAdapter;
    private FragmentNavigator navigator;
    private ArrayList<CatalogItem> catalogs;
    /**
     * One-based index of the latest page asked for; it is sent as "pagenumber" and compared with
     * totalPages once the reply arrives.
     */
    private int pageNumber = 1;
    /**
     * Total page count, taken from the server's "page" field on each successful reply.
     */
    private int totalPages;
    private boolean allLoaded = false;
    /**
     * Items per page, sent as "itemcount".
     */
    private int pageSize = 20;
    private LinearLayout emptyLayout;
    private View connectionBlock;
    private Button retryButton;
    private boolean loading = false;
    private String catalogUrl = "https://api.catalog.example/sample/getCatalogList.php";

    /**
     * pageNumber is read at call time, so the retry button repeats whichever page the scroll
     * listener last advanced to.
     */
    private void requestPage() {
        fetchCatalogs(MenuActivity.shopId, String.valueOf(pageNumber), String.valueOf(pageSize));
    }

    private void setupList() {
        // Each call creates a new adapter that starts with an empty list, so a refresh drops every
        // row loaded so far.
        catalogAdapter = new CatalogAdapter(getContext(), new ArrayList<>());
        catalogAdapter.setOnItemClickListener(new CatalogAdapter.CatalogClickListener() {
            @Override
            public void onItemClick(int itemPosition, final View view) {
                // The click animation plays first; the catalog's image screen opens only when the
                // listener reports that the animation finished.
                AnimationHelper animationHelper = new AnimationHelper(getContext());
                animationHelper.playAnimation(view, "click");
                animationHelper.setListener(new AnimationHelper.AnimationEndListener() {
                    @Override
                    public void onAnimationFinished(boolean isFinished) {
                        if (isFinished) {
                            Bundle args = new Bundle();
                            // The id and title are read from the adapter at the item's position
                            // when the animation ends.
                            args.putString("catalog_id", catalogAdapter.getCatalogId(itemPosition));
                            args.putString("catalog_title", catalogAdapter.getTitle(itemPosition));

                            Fragment fragment = new CatalogImageFragment();
                            fragment.setArguments(args);
                            // CatalogImageFragment is added to nav_frame on top of this list, so
                            // the list stays underneath it.
                            navigator.addFragmentToContainer(fragment, R.id.nav_frame);
                        }
                    }
                });
            }

            @Override
            public void onItemLongClick(int itemPosition, View view) {
            }
        });

        LinearLayoutManager manager = new LinearLayoutManager(getContext().getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        catalogList.setLayoutManager(manager);
        catalogList.setItemAnimator(new DefaultItemAnimator());
        catalogList.setAdapter(catalogAdapter);
        catalogList.addOnScrollListener(new EndlessScrollListener(manager) {
            @Override
            public boolean isLoading() {
                return allLoaded;
            }

            @Override
            public boolean isLastPage() {
                return loading;
            }

            @Override
            protected void loadMoreItems() {
                loading = true;
                // The page is advanced before the request is sent; if that load fails, pageNumber
                // stays advanced and retry asks for the same page again.
                pageNumber += 1;
                requestPage();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_catalog, container, false);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        catalogList = view.findViewById(R.id.catalog_list_rv);
        emptyLayout = view.findViewById(R.id.nothing_layout_catalog);
        connectionBlock = view.findViewById(R.id.connection_block);
        retryButton = view.findViewById(R.id.try_again_btn);
        LinearLayout appLayout = view.findViewById(R.id.catalog_parent_ll);

        catalogs = new ArrayList<>();
        // Fragment fields outlive a destroyed view, so paging state is reset here whenever the
        // view is rebuilt.
        pageNumber = 1;
        allLoaded = false;

        catalogList.setHasFixedSize(true);
        swipeRefresh.setOnRefreshListener(this);

        navigator = new FragmentNavigator(getContext());
        setupList();

        requestPage();

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPage();
            }
        });
        ((MenuActivity) getActivity()).setBackPressHandler(null);

        return view;
    }

    /**
     * The pageNumber parameter shadows the field, which is why the response code uses
     * CatalogFragment.this.pageNumber to read the field.
     */
    public void fetchCatalogs(final String store_id, final String pageNumber, final String itemCount) {
        connectionBlock.setVisibility(View.GONE);
        // The full-screen spinner appears only for page 1; later pages show the adapter's loading
        // row instead.
        if (pageNumber.equals("1")) {
            swipeRefresh.setRefreshing(true);
        }
        Request<String> stringRequest = new StringRequest(Request.Method.POST, this.catalogUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getInt("success") == 1) {
                        String page = obj.getString("page");
                        totalPages = Integer.parseInt(page);
                        connectionBlock.setVisibility(View.GONE);
                        // Replaced on each reply so it holds only this page's items, which are
                        // then appended to the adapter's rows.
                        catalogs = new ArrayList<CatalogItem>();

                        JSONArray catalogArray = obj.getJSONArray("pdf");
                        for (int i = 0; i < catalogArray.length(); i++) {
                            JSONObject catalogObj = catalogArray.getJSONObject(i);
                            String catalogId = catalogObj.getString("m_catalog_id");
                            String catalogTitle = catalogObj.getString("m_catalog_title");

                            CatalogItem catalog = new CatalogItem(catalogId, catalogTitle, store_id);

                            catalogs.add(catalog);
                        }

                        swipeRefresh.setRefreshing(false);
                        // A previous reply left a loading row at the end; removing it before
                        // appending keeps it from sitting between pages.
                        if (CatalogFragment.this.pageNumber != 1) {
                            catalogAdapter.removeLoadingItem();
                        }
                        catalogAdapter.addItems(catalogs);
                        swipeRefresh.setRefreshing(false);
                        // For example, with totalPages 3, pages 1 and 2 each end with a loading
                        // row, and page 3 sets allLoaded instead.
                        if (CatalogFragment.this.pageNumber < totalPages) {
                            catalogAdapter.addLoadingItem();
                        } else {
                            allLoaded = true;
                        }
                        loading = false;
                        // For example, a page-1 reply with an empty "pdf" array and "page" of 1
                        // adds no loading row, leaves 0 items and shows the empty layout.
                        if (catalogAdapter.getItemCount() < 1) {
                            emptyLayout.setVisibility(View.VISIBLE);
                        } else {
                            emptyLayout.setVisibility(View.GONE);
                        }
                    } else {
                        // A success value other than 1 stops the spinner. For page 1 the
                        // connection block stays hidden; for a later page it shows, and its retry
                        // asks for that page again.
                        swipeRefresh.setRefreshing(false);
                        if (CatalogFragment.this.pageNumber != 1) connectionBlock.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // A malformed body, or a missing field such as "success", "page" or "pdf",
                    // hides the spinner and offers a retry.
                    swipeRefresh.setRefreshing(false);
                    connectionBlock.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and timeouts are handled like a bad reply: the spinner stops
                // and the retry block appears.
                swipeRefresh.setRefreshing(false);
                connectionBlock.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("store_id", store_id);
                params.put("pagenumber", pageNumber);
                params.put("itemcount", itemCount);

                return params;
            }
        };
        int socketTimeout = 20000;
        // Allows one retry with a backoff multiplier of 1.0, so Volley grows the 20 s timeout to
        // 40 s for the second attempt.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        stringRequest.setRetryPolicy(policy);
        // Tagging the request with this fragment lets the queue cancel this fragment's requests as
        // a group by tag.
        stringRequest.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(stringRequest);
    }

    @Override
    public void onRefresh() {
        // A refresh resets the paging state and replaces the adapter before asking for page 1, so
        // the reply's pageNumber checks take the first-page branch.
        pageNumber = 1;
        allLoaded = false;
        setupList();
        catalogAdapter.resetAnimation();
        requestPage();
    }
}
