/*
 * Lists a shop's galleries, loading them page by page with POST requests, and opens a gallery's
 * image list when a row is tapped. onCreateView binds the views, builds the list through
 * setupRecyclerView and asks for page 1. After that, scrolling asks for each next page through the
 * endless scroll listener. Each successful response appends its rows and then adds or drops a
 * loading placeholder. The paging fields currentPage, totalPages, lastPageReached and loadingMore
 * are shared by the scroll listener and the response handler, and onCreateView and onRefresh reset
 * them. While the fragment is shown it is the MenuActivity's back handler, so back presses close
 * it.
 */
package app.belvira.leather.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import app.belvira.leather.R;
import app.belvira.leather.base.MainApplication;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.adapter.GalleryAdapter;
import app.belvira.leather.callback.OrderActionListener;
import app.belvira.leather.model.Gallery;
import app.belvira.leather.utils.AnimationHelper;
import app.belvira.leather.utils.EndlessScrollListener;
import app.belvira.leather.utils.FragmentNavigator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OrderActionListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private GalleryAdapter galleryAdapter;
    private LinearLayout nothingLayout;
    private View connectionBlock;
    private Button tryAgainButton;
    private TextView nameBar;
    private LinearLayout closeButton;
    private ArrayList<Gallery> galleries;
    private FragmentNavigator fragmentNavigator;
    /**
     * Endpoint that takes store_id, pagenumber and itemcount as POST form fields and answers with
     * JSON holding success, page and gallery.
     */
    private String url = "https://app.example/sample/getGalleryList.php";
    /**
     * One-based number of the page last asked for. The response handler reads this field, not the
     * page the request was sent for, to decide whether to remove a loading placeholder.
     */
    private int currentPage = 1;
    /**
     * Page count reported by the server in the last successful response.
     */
    private int totalPages;
    /**
     * Set once a successful response finds currentPage at or past totalPages; the scroll listener
     * reads it through isLastPage.
     */
    private boolean lastPageReached = false;
    /**
     * Rows asked for per page, sent as itemcount.
     */
    private int pageSize = 20;
    /**
     * Read by the scroll listener through isLoading; only a successful response sets it back to
     * false.
     */
    private boolean loadingMore = false;

    /**
     * Asks for the page held in currentPage, using the shop id kept statically by MenuActivity, so
     * currentPage must already hold the wanted page.
     */
    private void loadGalleries() {
        fetchGalleries(MenuActivity.shopId, String.valueOf(currentPage), String.valueOf(pageSize));
    }

    /**
     * Clears this fragment as back handler before removing it, so the activity stops sending back
     * presses to a fragment that is gone.
     */
    private void close() {
        unregisterBackHandler();
        fragmentNavigator.removeFragment(GalleryFragment.this);
    }

    private void setupRecyclerView() {
        // Starts with an empty list; rows arrive only through addItems in fetchGalleries.
        galleryAdapter = new GalleryAdapter(getContext(), new ArrayList());
        galleryAdapter.setOnItemClickListener(new GalleryAdapter.GalleryClickListener() {
            @Override
            public void onItemClick(final int position, final View view) {
                // The next screen opens only after the click animation reports that it finished,
                // so a tap whose animation does not finish opens nothing.
                AnimationHelper animationHelper = new AnimationHelper(getContext());
                animationHelper.playAnimation(view, "click");
                animationHelper.setListener(new AnimationHelper.AnimationEndListener() {
                    @Override
                    public void onAnimationFinished(boolean isFinished) {
                        if (isFinished) {
                            Bundle bundle = new Bundle();
                            // The position is captured at tap time. The id and title are read from
                            // the adapter when the animation ends and passed under gallery_id and
                            // gallery_title, the keys GalleryImageFragment reads.
                            bundle.putString("gallery_id", galleryAdapter.getGalleryId(position));
                            bundle.putString("gallery_title", galleryAdapter.getTitle(position));

                            Fragment fragment = new GalleryImageFragment();
                            fragment.setArguments(bundle);

                            // The image list is added rather than replacing this fragment, so this
                            // fragment stays in nav_frame underneath. When the image list's view
                            // is destroyed, it makes this fragment the back handler again.
                            fragmentNavigator.addFragmentToContainer(fragment, R.id.nav_frame);
                        }
                    }
                });

            }

            @Override
            public void onItemLongClick(int position, View item) {

            }
        });

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext().getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(galleryAdapter);

        recyclerView.addOnScrollListener(new EndlessScrollListener(mLayoutManager) {
            @Override
            public boolean isLastPage() {
                return lastPageReached;
            }

            @Override
            public boolean isLoading() {
                return loadingMore;
            }

            @Override
            protected void loadMoreItems() {
                // Set before the request so that isLoading reports true until a successful
                // response clears it. On failure it stays true, and currentPage keeps the failed
                // page, which the retry button then asks for again.
                loadingMore = true;
                currentPage += 1;
                loadGalleries();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, parent, false);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        recyclerView = view.findViewById(R.id.gallery_list_rv);
        nothingLayout = view.findViewById(R.id.nothing_layout_gallery);
        connectionBlock = view.findViewById(R.id.connection_block);
        tryAgainButton = view.findViewById(R.id.try_again_btn);
        closeButton = view.findViewById(R.id.actionbar_close_btn);
        nameBar = view.findViewById(R.id.name_bar);

        // On each successful response fetchGalleries replaces galleries with a new list; this
        // first list is never read before then.
        galleries = new ArrayList<>();

        // Reset here as well as in onRefresh, because the fields keep their values if the same
        // fragment object builds a new view.
        currentPage = 1;
        lastPageReached = false;

        recyclerView.setHasFixedSize(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        fragmentNavigator = new FragmentNavigator(getContext());

        nameBar.setText(getContext().getResources().getString(R.string.shop_gallery));

        // Both calls must come after the findViewById calls: setupRecyclerView uses recyclerView,
        // and loadGalleries touches connectionBlock and swipeRefreshLayout at once.
        setupRecyclerView();
        loadGalleries();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // Retries with the current currentPage, so after a failed next-page load it repeats that
        // page rather than starting from page 1.
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadGalleries();
            }
        });

        registerBackHandler();

        return view;
    }

    /**
     * Sends one page request and feeds its outcome into the list. The pageNumber string decides
     * only whether the spinner shows; the response handler works from the currentPage field. A
     * transport error or an unparsable body stops the spinner and shows the connection block.
     */
    public void fetchGalleries(String shopID, String pageNumber, String itemCount) {
        connectionBlock.setVisibility(View.GONE);
        // Only page 1 shows the pull-to-refresh spinner; later pages rely on the adapter's loading
        // row.
        if (pageNumber.equals("1")) {
            swipeRefreshLayout.setRefreshing(true);
        }

        Request<String> request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            int success = jsonObj.getInt("success");

                            if (success == 1) {

                                String totalPage = jsonObj.getString("page");

                                // The server sends page as a string; it is parsed into the total
                                // page count.
                                totalPages = Integer.parseInt(totalPage);
                                connectionBlock.setVisibility(View.GONE);
                                galleries = new ArrayList<>();
                                JSONArray details = jsonObj.getJSONArray("gallery");

                                for (int i = 0; i < details.length(); i++) {
                                    JSONObject item = details.getJSONObject(i);

                                    String galleryId = item.getString("m_gallery_id");
                                    String galleryTitle = item.getString("m_gallery_title");

                                    Gallery gallery = new Gallery(galleryId, galleryTitle, shopID);
                                    galleries.add(gallery);
                                }

                                swipeRefreshLayout.setRefreshing(false);

                                // Page 1 has no placeholder yet. Every later page was requested
                                // while the loading row added by the previous response sat at the
                                // end of the list, so that row is removed before the new rows go
                                // in.
                                if (currentPage != 1) {
                                    galleryAdapter.removeLoadingItem();
                                }

                                galleryAdapter.addItems(galleries);

                                swipeRefreshLayout.setRefreshing(false);

                                // Example with totalPages 3: pages 1 and 2 each end with a fresh
                                // loading row, and page 3 sets lastPageReached, so the scroll
                                // listener stops asking for more.
                                if (currentPage < totalPages) {
                                    galleryAdapter.addLoadingItem();
                                }
                                else {
                                    lastPageReached = true;
                                }

                                loadingMore = false;

                                // The count is taken after the placeholder step, so a page with no
                                // galleries but with a loading row still hides the empty layout.
                                if (galleryAdapter.getItemCount() < 1) {
                                    nothingLayout.setVisibility(View.VISIBLE);

                                } else {
                                    nothingLayout.setVisibility(View.GONE);
                                }
                            }
                            else {
                                // Any success value other than 1 stops the spinner. For page 1
                                // the connection block stays hidden; for a later page it shows,
                                // and its retry asks for that page again.
                                swipeRefreshLayout.setRefreshing(false);
                                if (currentPage != 1) connectionBlock.setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            // Reached when the body is not valid JSON or lacks success, page,
                            // gallery or an item key. Any rows already parsed are discarded,
                            // because addItems has not run yet.
                            swipeRefreshLayout.setRefreshing(false);

                            connectionBlock.setVisibility(View.VISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        swipeRefreshLayout.setRefreshing(false);
                        connectionBlock.setVisibility(View.VISIBLE);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("store_id", shopID);
                params.put("pagenumber", pageNumber);
                params.put("itemcount", itemCount);
                return params;
            }
        };
        // Volley policy: 20000 ms timeout, one retry, and a backoff multiplier of 1, so the retry
        // also waits 20 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
        // Tags the request with this fragment so the shared queue can cancel it by tag.
        request.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(request);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    public void onRefresh() {
        // Rebuilding the adapter in setupRecyclerView drops all rows and the placeholder at once.
        // Page 1 is then requested with lastPageReached cleared, so scrolling can page again.
        currentPage = 1;
        lastPageReached = false;
        setupRecyclerView();
        galleryAdapter.resetAnimation();
        loadGalleries();
    }

    /**
     * Casts the host to MenuActivity, so the fragment must be attached to that activity when this
     * runs.
     */
    public void unregisterBackHandler() {
        ((MenuActivity) getActivity()).setBackPressHandler(null);
    }

    /**
     * Makes the activity route back presses to onBackPressed, which closes this fragment.
     */
    public void registerBackHandler() {
        ((MenuActivity) getActivity()).setBackPressHandler(this);
    }
}
