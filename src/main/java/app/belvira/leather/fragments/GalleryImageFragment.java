/*
 * Shows the images of one gallery, named by the gallery_id and gallery_title arguments, and loads
 * them page by page with POST requests. onCreateView reads the arguments, builds the list and asks
 * for page 1. The endless scroll listener asks for each next page, and each successful response
 * appends rows and adds or drops the loading placeholder. Failures show a connection block whose
 * retry button is wired at that moment. While registered as the MenuActivity's back handler, the
 * fragment sends back presses to handleBack. When its view is destroyed, it hands that role back
 * to a GalleryFragment found in nav_frame.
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
import app.belvira.leather.adapter.GalleryImageAdapter;
import app.belvira.leather.callback.OrderActionListener;
import app.belvira.leather.model.Receipt;
import app.belvira.leather.utils.EndlessScrollListener;
import app.belvira.leather.utils.FragmentNavigator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryImageFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OrderActionListener {

    private RecyclerView recyclerView;
    private GalleryImageAdapter imageAdapter;
    /**
     * Kept as a field because handleBack asks it for the first fully visible row.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Holds one response's rows. Each successful response clears it, fills it and passes it to
     * addItems.
     */
    private List<Receipt> images;
    private LinearLayout nothingLayout;
    private View connectionBlock;
    private Button tryAgainButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout backButton;
    private TextView nameBar;
    private String galleryId;
    private String galleryTitle;
    private FragmentNavigator fragmentNavigator;
    /**
     * Endpoint that takes pagenumber, itemcount and gallery_id as POST form fields. It answers
     * with success, page and images, or with error_message when success is not 1.
     */
    private String url ="https://app.example/sample/getGalleryImageList.php";
    /**
     * One-based page last asked for. The response handler compares this field with totalPages to
     * decide about the loading placeholder.
     */
    private int currentPage = 1;
    private int totalPages;
    /**
     * Read by the scroll listener through isLastPage; set once currentPage reaches totalPages.
     */
    private boolean lastPageReached = false;
    /**
     * Rows asked for per page, sent as itemcount.
     */
    private int pageSize = 20;
    /**
     * Read through isLoading. It is set before each next-page request and cleared only by a
     * successful response.
     */
    private boolean loadingMore = false;

    // Scrolls back to the top first; closes only when already at the top or empty
    private void handleBack() {
        // Example: if row 5 is at the top, the first back press scrolls to row 0 and keeps the
        // fragment open; once row 0 is fully visible, the next press closes it.
        if (images.size() == 0 || layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
            close();
        } else {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    private void close() {
        unregisterBackHandler();
        // The back handler is cleared first, so the activity stops routing back presses here.
        // onDestroyView then hands that role to the gallery list.
        fragmentNavigator.removeFragment(GalleryImageFragment.this);
    }

    private void setupRecyclerView() {
        // Starts empty; rows are added only by fetchImages.
        imageAdapter = new GalleryImageAdapter(getContext(), new ArrayList());
        imageAdapter.setOnItemClickListener(new GalleryImageAdapter.GalleryImageClickListener() {
            @Override
            public void onItemClick(int position, View item) {


            }

            @Override
            public void onItemLongClick(int position, View item) {

            }
        });


        // Built with the application context and stored in the field handleBack reads.
        layoutManager = new LinearLayoutManager(getContext().getApplicationContext(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(imageAdapter);

        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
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
                // Marks a load in progress before moving to the next page. After a failure it
                // stays true, so further scrolling does not request pages; the retry button
                // requests the same page again.
                loadingMore = true;
                currentPage += 1;
                loadImages();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Looks up the fragment that nav_frame holds as this view goes away. If it is a
        // GalleryFragment, that fragment becomes the back handler again, so back presses reach it
        // once this one is gone. The context is cast to FragmentActivity to get the fragment
        // manager.
        Fragment focusedFragment = ((androidx.fragment.app.FragmentActivity) getContext()).getSupportFragmentManager()
                .findFragmentById(R.id.nav_frame);

        if (focusedFragment instanceof GalleryFragment) {
            ((GalleryFragment) focusedFragment).registerBackHandler();
        }

        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_image_list, parent, false);

        recyclerView = view.findViewById(R.id.picture_list_rv);
        nothingLayout = view.findViewById(R.id.nothing_layout_kala);
        connectionBlock = view.findViewById(R.id.connection_block);
        tryAgainButton = view.findViewById(R.id.try_again_btn);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        backButton = view.findViewById(R.id.actionbar_back_btn);
        nameBar = view.findViewById(R.id.name_bar);

        fragmentNavigator = new FragmentNavigator(getContext());

        // Reset because the fields keep their values if the same fragment object builds a new
        // view.
        currentPage = 1;
        lastPageReached = false;

        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView.setHasFixedSize(true);
        images = new ArrayList<>();
        // Defaults for when no arguments bundle was set. With a bundle, each value is replaced by
        // what getString returns for its key.
        galleryId = "";
        galleryTitle = "";

        Bundle galleryBundle = getArguments();

        if (galleryBundle != null){
            galleryId = galleryBundle.getString("gallery_id");
            galleryTitle = galleryBundle.getString("gallery_title");
        }

        nameBar.setText(galleryTitle);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Runs after the views are bound, because setupRecyclerView uses recyclerView and
        // loadImages touches connectionBlock and swipeRefreshLayout. tryAgainButton gets no
        // listener here; each failure path sets one.
        setupRecyclerView();
        loadImages();

        registerBackHandler();

        // Adds a second scroll listener beside the endless one. Whenever the list scrolls down, it
        // sets this fragment as back handler again, so back presses come here even if another
        // handler had been set.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    registerBackHandler();
                }
            }
        });


        return view;
    }

    /**
     * Asks for the page in currentPage of this fragment's gallery, pageSize rows at a time.
     */
    public void loadImages() {
                fetchImages(galleryId, String.valueOf(currentPage), String.valueOf(pageSize));
    }

    /**
     * Sends one page request and feeds its outcome into the list. pageNumber decides only whether
     * the spinner shows; the response handler reads the currentPage field.
     */
    public void fetchImages(String galleryId, String pageNumber, String itemCount) {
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
                                // Emptied so that the list holds only this response's rows when it
                                // reaches addItems.
                                images.clear();
                                JSONArray details = jsonObj.getJSONArray("images");
                                for (int i = 0; i < details.length(); i++) {
                                    JSONObject item = details.getJSONObject(i);
                                    //------START DATA PICTURE----

                                    String num = item.getString("m_id");

                                    String picUrl = item.getString("m_pic_url");

                                    String total_images = item.getString("m_total_count");

                                    // Each image row keeps m_id, m_pic_url, m_total_count and the
                                    // gallery id passed to fetchImages.
                                    Receipt pics = new Receipt (
                                            num,
                                            picUrl,
                                            total_images,
                                            galleryId);
                                    images.add(pics);
                                }
                                // A later page was requested while the previous response's loading
                                // row sat at the end of the list, so that row is removed before
                                // the new rows are added; page 1 has none.
                                if (currentPage != 1) {
                                    imageAdapter.removeLoadingItem();
                                }
                                imageAdapter.addItems(images);

                                swipeRefreshLayout.setRefreshing(false);
                                // Example with totalPages 2: page 1 ends with a loading row, and
                                // page 2 sets lastPageReached, so the scroll listener stops.
                                if (currentPage < totalPages) {
                                    imageAdapter.addLoadingItem();
                                }
                                else {
                                    lastPageReached = true;
                                }

                                loadingMore = false;
                                // The count includes any loading row just added, so an empty first
                                // page of a multi-page gallery does not show the empty layout.
                                if (imageAdapter.getItemCount() < 1) {
                                    nothingLayout.setVisibility(View.VISIBLE);
                                } else {
                                    nothingLayout.setVisibility(View.GONE);
                                }

                            } else {
                                swipeRefreshLayout.setRefreshing(false);
                                // A body without error_message throws JSONException here and ends
                                // in the catch block, which shows the same block. The "failed"
                                // case and every other message are handled alike: the connection
                                // block is shown and the retry button is wired to loadImages.
                                String error = jsonObj.getString("error_message");
                                switch (error){
                                    case "failed":
                                        GalleryImageFragment.this.connectionBlock.setVisibility(View.VISIBLE);
                                        tryAgainButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                loadImages();
                                            }
                                        });
                                        break;
                                    default:
                                        GalleryImageFragment.this.connectionBlock.setVisibility(View.VISIBLE);
                                        tryAgainButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                loadImages();
                                            }
                                        });
                                        break;
                                }
                            }

                        } catch (JSONException e) {
                            // Reached when the body is not valid JSON or lacks a required key.
                            // Rows parsed before the fault are not added, because addItems has not
                            // run yet.
                            swipeRefreshLayout.setRefreshing(false);
                            GalleryImageFragment.this.connectionBlock.setVisibility(View.VISIBLE);
                            tryAgainButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadImages();
                                }
                            });
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a transport error no response was parsed. The retry asks again for
                        // the page in currentPage.
                        swipeRefreshLayout.setRefreshing(false);
                        GalleryImageFragment.this.connectionBlock.setVisibility(View.VISIBLE);
                        tryAgainButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadImages();
                            }
                        });
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("pagenumber", pageNumber);
                params.put("itemcount", itemCount);
                params.put("gallery_id", galleryId);
                return params;
            }
        };
        // Volley policy: 20000 ms timeout, one retry, and a backoff multiplier of 1.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));

        // Tags the request with this fragment so the shared queue can cancel it by tag.
        request.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(request);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onRefresh() {
        // Clears the adapter in place instead of rebuilding it, so both scroll listeners stay
        // attached. Page 1 is then requested with lastPageReached cleared.
        currentPage = 1;
        lastPageReached = false;
        imageAdapter.clear();
        loadImages();
    }

    /**
     * Casts the host to MenuActivity, so the fragment must be attached to that activity when this
     * runs.
     */
    public void unregisterBackHandler() {
        ((MenuActivity) getActivity()).setBackPressHandler(null);
    }

    /**
     * Makes the activity route back presses to onBackPressed, which calls handleBack.
     */
    public void registerBackHandler() {
        ((MenuActivity) getActivity()).setBackPressHandler(this);
    }
}
