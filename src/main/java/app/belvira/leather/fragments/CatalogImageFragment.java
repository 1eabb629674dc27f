/*
 * Shows one catalog's pictures as a paged list fetched by POST, and builds a PDF of all of that
 * catalog's pictures from a second endpoint. onCreateView reads "catalog_id" and "catalog_title"
 * from the arguments, wires the buttons and calls loadCurrentPage, which passes pageNumber and
 * pageSize as strings to loadImages. Scrolling near the end raises pageNumber and loads the next
 * page, while swipe-to-refresh resets to page 1 and clears the adapter. The PDF path checks the
 * storage permission, asks for a file name through PdfTitleDialog, then createPdf fetches the
 * URLs, loads each picture with Glide and hands the JPEG bytes to PdfCreator. The fragment
 * registers itself with MenuActivity as the back-press handler and unregisters before it removes
 * itself.
 */
package app.belvira.leather.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.belvira.leather.R;
import app.belvira.leather.base.MainApplication;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.adapter.CatalogImageAdapter;
import app.belvira.leather.callback.OrderActionListener;
import app.belvira.leather.dialog.PdfTitleDialog;
import app.belvira.leather.model.CatalogImage;
import app.belvira.leather.pdf.PdfCreator;
import app.belvira.leather.pdf.PdfPaths;
import app.belvira.leather.utils.EndlessScrollListener;
import app.belvira.leather.utils.FragmentNavigator;
import app.belvira.leather.utils.ProgressHelper;
import app.belvira.leather.utils.UserPrefs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogImageFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OrderActionListener {

    private LinearLayoutManager layoutManager;
    private RecyclerView pictureList;
    /**
     * Page to request next, starting at 1. loadMoreItems raises it before requesting, and
     * onRefresh and onCreateView reset it to 1.
     */
    private int pageNumber = 1;
    /**
     * Set once a loaded page number reaches the server's page count. It is reset to false by
     * onRefresh and onCreateView.
     */
    private boolean reachedEnd = false;
    /**
     * Rows requested per page, sent as the "itemcount" field.
     */
    private int pageSize = 20;
    private CatalogImageAdapter imageAdapter;
    private List<CatalogImage> imageItems;
    private LinearLayout noItemsLayout, backButtonLayout;
    private View connectionBlock;
    private Button tryAgainButton;
    /**
     * Set by loadMoreItems and cleared when a page response succeeds.
     */
    private boolean loadingMore = false;
    private FragmentNavigator navigator;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Total page count taken from "page" in the last successful list response. It is compared with
     * pageNumber to decide whether a loading row follows the new rows.
     */
    private int pageCount;
    private String catalogUrl = "https://api.catalog.example/sample/getCatalogImageList.php";
    private String pdfCatalogUrl = "https://api.catalog.example/sample/getPdfCatalogImageList.php";
    private TextView titleText;
    private ProgressDialog progressDialog;
    /**
     * pdfFileName holds the title typed in PdfTitleDialog. createPdf appends ".pdf" to it to form
     * the file name.
     */
    private String catalogId, catalogTitle, pdfFileName;
    private Button createPdfButton, showPdfButton;
    /**
     * Supplies the store name that createPdf passes to PdfCreator.
     */
    private UserPrefs pdfInfoProvider;
    /**
     * The private "permissionStatus" preferences. They hold a boolean under the storage
     * permission's name, set whenever the permission is found missing. onRequestPermissionsResult
     * reads it, relying on checkStoragePermission having loaded it first.
     */
    private SharedPreferences permissionPrefs;

    /**
     * Back press lands here. When the list is empty or its first row is fully shown, the fragment
     * leaves. Otherwise the first back press only scrolls the list to the top.
     */
    private void handleBack() {

        // findFirstCompletelyVisibleItemPosition returns 0 only when row 0 fits fully on screen.
        // When no row is fully visible it returns -1, so that case scrolls rather than closes.
        if (imageItems.size() == 0 || layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
            close();
        } else {
            pictureList.smoothScrollToPosition(0);
        }

    }

    /**
     * Clears the host's back-press handler before removeFragment(this), so a later back press is not
     * routed to this fragment.
     */
    private void close() {
        clearMenuListener();
        navigator.removeFragment(this);
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it starts a
     * prompt and returns false, so after granting the user must press the PDF button again. If a
     * rationale is due, a dialog offers to re-request the permission. Without a rationale, the
     * stored flag from an earlier check leads to a dialog that opens the app's settings screen. On
     * the very first check the system request is made directly.
     */
    private boolean checkStoragePermission() {
        boolean granted = false;

        Activity activity = getActivity();
        // This is the only place permissionPrefs is assigned, so the field stays null until the
        // PDF button has been pressed once.
        permissionPrefs = activity.getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getResources().getString(R.string.access_permission_title));
                builder.setMessage(getResources().getString(R.string.access_permission_pdf));
                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                100);

                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {

                if (permissionPrefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getResources().getString(R.string.access_permission_title));
                    builder.setMessage(getResources().getString(R.string.access_permission_pdf));
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Request code 101 opens the settings screen, and its result is not
                            // handled here. A grant made there is picked up by the next
                            // checkStoragePermission call.
                            startActivityForResult(intent, 101);
                            Toast.makeText(getContext(), getResources().getString(R.string.do_permission), Toast.LENGTH_LONG).show();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                } else {

                    // Code 100 is the one onRequestPermissionsResult answers.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            100
                    );
                }
            }
            // This runs on every not-granted path, including after the rationale dialog. Any later
            // check without a rationale therefore takes the settings-screen branch.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.apply();

        } else {
            granted = true;
        }

        return granted;
    }

    /**
     * Builds an empty adapter, a vertical layout manager and the endless scroll listener, which
     * loadImages then fills page by page. It must run after pictureList is found and before the
     * first loadCurrentPage, because the response handler uses imageAdapter.
     */
    private void setupRecyclerView() {

        imageAdapter = new CatalogImageAdapter(getContext(), new ArrayList<>());

        // Both click handlers are empty, so taps and long presses on a row do nothing.
        imageAdapter.setOnItemClickListener(new CatalogImageAdapter.CatalogImageClickListener() {
            @Override
            public void onItemClick(int pos, View v) {

            }

            @Override
            public void onItemLongClick(int pos, View v) {

            }

        });

        layoutManager = new LinearLayoutManager(getContext().getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        pictureList.setLayoutManager(layoutManager);
        pictureList.setItemAnimator(new DefaultItemAnimator());
        pictureList.setAdapter(imageAdapter);

        pictureList.addOnScrollListener(new EndlessScrollListener(layoutManager) {

            @Override
            public boolean isLoading() {
                return reachedEnd;
            }

            @Override
            public boolean isLastPage() {
                return loadingMore;
            }

            @Override
            protected void loadMoreItems() {
                // pageNumber is raised before the request, so the response compares the new page
                // with pageCount. For example, with pageCount 3, loading page 2 gives 2 < 3 and a
                // loading row is added. Loading page 3 sets reachedEnd.
                loadingMore = true;
                pageNumber += 1;
                loadCurrentPage();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_catalog_image_list, container, false);

        pictureList = rootView.findViewById(R.id.picture_list_rv);
        noItemsLayout = rootView.findViewById(R.id.nothing_layout_kala);
        connectionBlock = rootView.findViewById(R.id.connection_block);
        tryAgainButton = rootView.findViewById(R.id.try_again_btn);
        refreshLayout = rootView.findViewById(R.id.swipeRefresh);
        backButtonLayout = rootView.findViewById(R.id.actionbar_back_btn);
        titleText = rootView.findViewById(R.id.name_bar);
        createPdfButton = rootView.findViewById(R.id.create_pdf_btn);
        LinearLayout pdfLayout = rootView.findViewById(R.id.pdf_ll);
        showPdfButton = rootView.findViewById(R.id.show_pdf_btn);


        navigator = new FragmentNavigator(getContext());
        // Reset so that a rebuilt view starts again from the first page.
        pageNumber = 1;
        reachedEnd = false;

        refreshLayout.setOnRefreshListener(this);

        pictureList.setHasFixedSize(true);

        imageItems = new ArrayList<>();
        progressDialog = new ProgressDialog(getContext());

        pdfInfoProvider = new UserPrefs(getContext());
        new ProgressHelper(getContext());

        // These are empty defaults for when no arguments are passed. Bundle.getString returns null
        // for a missing key, so a bundle without "catalog_id" leaves catalogId null.
        catalogId = "";
        catalogTitle = "";

        Bundle bundle = getArguments();
        if (bundle != null) {
            catalogId = bundle.getString("catalog_id");
            catalogTitle = bundle.getString("catalog_title");
        }

        titleText.setText(catalogTitle);

        createPdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title dialog opens only when the permission is already granted. An empty
                // title starts no PDF.
                if (checkStoragePermission()) {
                    PdfTitleDialog dialog = new PdfTitleDialog(getActivity());
                    dialog.show();
                    dialog.setCallback(new PdfTitleDialog.OnTitleListener() {
                        @Override
                        public void onTitleEntered(String title) {
                            pdfFileName = title;
                            if (!pdfFileName.equals("")) {
                                createPdf(catalogId);
                            }
                        }
                    });
                }
            }
        });

        showPdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PdfPaths.openPdfFile(getContext());
            }
        });

        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        setupRecyclerView();
        loadCurrentPage();

        // The scroll listener below calls this again on every downward scroll (dy > 0), so the
        // handler is set back to this fragment whenever the user scrolls down.
        setMenuListener();

        pictureList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    setMenuListener();
                }
            }
        });

        return rootView;
    }

    /**
     * Acts only on request code 100. On a denial it repeats checkStoragePermission's prompting but
     * does not update the stored flag. On a grant it does nothing more, so the user presses the
     * PDF button again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getResources().getString(R.string.access_permission_title));
                    builder.setMessage(getResources().getString(R.string.access_permission_pdf));
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    100);

                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                } else {

                    // permissionPrefs was loaded by the checkStoragePermission call that made this
                    // request.
                    if (permissionPrefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(getResources().getString(R.string.access_permission_title));
                        builder.setMessage(getResources().getString(R.string.access_permission_pdf));
                        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 101);
                                Toast.makeText(getContext(), getResources().getString(R.string.do_permission), Toast.LENGTH_LONG).show();
                            }
                        });
                        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    } else {

                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                100
                        );
                    }
                }
            }
        }
    }


    /**
     * Fetches one page of a catalog's pictures and appends it to the adapter. The parameters
     * shadow the fields of the same names, which is why the handler reads the field through
     * CatalogImageFragment.this. A request for page "1" shows the refresh spinner. Every outcome
     * stops the spinner: success, a server failure, a JSON error or a network error. The three
     * failures show the retry block, whose button reloads whatever page pageNumber holds then.
     */
    public void loadImages(final String pdfId, final String pageNumber, final String pageSize) {

        connectionBlock.setVisibility(View.GONE);

        if (pageNumber.equals("1")) {
            refreshLayout.setRefreshing(true);
        }

        Request<String> stringRequest = new StringRequest(Request.Method.POST,
                catalogUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            int success = jsonObject.getInt("success");

                            if (success == 1) {

                                String tempPageCount = jsonObject.getString("page");

                                // A non-numeric "page" throws NumberFormatException, which the
                                // JSONException catch below does not take.
                                pageCount = Integer.parseInt(tempPageCount);
                                connectionBlock.setVisibility(View.GONE);

                                // imageItems is cleared on each response, so it holds only this
                                // page's rows before they are handed to the adapter.
                                imageItems.clear();
                                JSONArray itemsList = jsonObject.getJSONArray("images");
                                JSONObject jsn;
                                String id, pic_url, total_count;

                                for (int p = 0; p < itemsList.length(); p++) {

                                    jsn = itemsList.getJSONObject(p);

                                    id = jsn.getString("m_id");
                                    pic_url = jsn.getString("m_pic_url");
                                    total_count = jsn.getString("m_total_count");

                                    CatalogImage model = new CatalogImage(id, pic_url, total_count, pdfId);

                                    imageItems.add(model);
                                }

                                // Each later page was preceded by a loading row at the end, which
                                // is removed before the new rows are added.
                                if (CatalogImageFragment.this.pageNumber != 1) {
                                    imageAdapter.removeLoadingItem();
                                }

                                imageAdapter.addItems(imageItems);
                                refreshLayout.setRefreshing(false);

                                if (CatalogImageFragment.this.pageNumber < pageCount) {
                                    imageAdapter.addLoadingItem();
                                } else {
                                    reachedEnd = true;
                                }

                                loadingMore = false;
                                // This count includes the loading row when one was just added. The
                                // empty layout therefore shows only when there are neither rows
                                // nor a loading row.
                                int count = imageAdapter.getItemCount();
                                if (count < 1) {
                                    noItemsLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noItemsLayout.setVisibility(View.GONE);
                                }

                            } else {
                                refreshLayout.setRefreshing(false);
                                // every error message leads to the retry block
                                jsonObject.getString("error_message");
                                connectionBlock.setVisibility(View.VISIBLE);
                                tryAgainButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        loadCurrentPage();
                                    }
                                });
                            }
                        } catch (JSONException er) {
                            refreshLayout.setRefreshing(false);
                            connectionBlock.setVisibility(View.VISIBLE);
                            tryAgainButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    loadCurrentPage();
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
                    public void onClick(View view) {
                        loadCurrentPage();
                    }
                });
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                // Sent as form fields of the POST.
                params.put("pagenumber", pageNumber);
                params.put("itemcount", pageSize);
                params.put("pdf_id", pdfId);

                return params;
            }
        };

        // A 20-second timeout, one retry and a backoff multiplier of 1, so the retry also waits 20
        // seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                1, 1.0f));

        // Tagged with this fragment, so the shared queue can cancel its requests by this tag.
        stringRequest.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(stringRequest);
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 into an in-memory stream. Each array stays in
     * createPdf's list until the PDF is written.
     */
    public byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Fetches every picture URL of the catalog in one request, sending only "pdf_id" with no
     * paging. It then starts one Glide bitmap load per URL. The progress dialog cannot be
     * cancelled and is dismissed on every response path of the request.
     */
    public void createPdf(String pdfId) {

        progressDialog.setMessage(getResources().getString(R.string.progress_message_doing));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        Request<String> stringRequest = new StringRequest(Request.Method.POST,
                pdfCatalogUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            int success = jsonObject.getInt("success");

                            if (success == 1) {

                                List<String> pictureUrls = new ArrayList<>();

                                JSONArray itemsList = jsonObject.getJSONArray("images");

                                for (int i = 0; i < itemsList.length(); i++) {
                                    JSONObject obj = itemsList.getJSONObject(i);
                                    pictureUrls.add(obj.getString("m_pic_url"));
                                }

                                // nCopies gives a fixed-size list, and wrapping it in ArrayList
                                // allows set(). For example, 3 URLs start as [null, null, null].
                                // After loads 2 and 0 finish the list is [b0, null, b2], and when
                                // load 1 finishes no null is left.
                                List<byte[]> imageBytes = new ArrayList<>(Collections.nCopies(pictureUrls.size(), (byte[]) null));

                                // One Glide load per URL. Each bitmap's bytes go into imageBytes
                                // at its URL's index as its load completes.
                                for (int i = 0; i < pictureUrls.size(); i++) {


                                    // Copied to a final local so each callback fills its own URL's
                                    // slot, whatever order the loads finish in.
                                    final int position = i;

                                    RequestBuilder<Bitmap> requestBuilder = Glide.with(getContext()).asBitmap();

                                    requestBuilder.load(pictureUrls.get(i));

                                    requestBuilder.into(new CustomTarget<Bitmap>() {

                                        @Override
                                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                            byte[] bytes = bitmapToBytes(resource);
                                            imageBytes.set(position, bytes);

                                            // The PDF is written from the callback that completes
                                            // the last load. An empty URL list starts no loads and
                                            // writes no file.
                                            if (!imageBytes.contains(null)) {
                                                String timeStamp = new SimpleDateFormat("dd_MM_yyyy_hh_mm_ss",
                                                        Locale.getDefault()).format(Calendar.getInstance().getTime());

                                                String fileName = pdfFileName + ".pdf";

                                                // The images reach the writer in URL order, because
                                                // each slot was filled by its index.
                                                PdfCreator creator = new PdfCreator();
                                                creator.writeCatalog(PdfPaths.getPdfDirectory(getContext())+fileName, getContext(), catalogTitle,
                                                        pdfInfoProvider.getStoreName(), imageBytes);
                                            }

                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {

                                        }

                                        // A picture that cannot be loaded leaves its slot empty, so
                                        // no file is written: that is told instead.
                                        @Override
                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.server_response_error), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                progressDialog.dismiss();

                            } else {

                                // Any "success" value other than 1 counts as a server failure.
                                progressDialog.dismiss();
                                Toast.makeText(getContext(), getContext().getResources().getString(R.string.server_catch_error), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException er) {
                            progressDialog.dismiss();
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.server_catch_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.server_response_error), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("pdf_id", pdfId);

                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                1, 1.0f));

        stringRequest.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(stringRequest);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onRefresh() {
        // Back to page 1 with an empty adapter. The response then skips removeLoadingItem because
        // pageNumber is 1.
        pageNumber = 1;
        reachedEnd = false;
        imageAdapter.clear();
        loadCurrentPage();
    }

    /**
     * Requests the page held in pageNumber for catalogId. The retry buttons call this, so they
     * repeat the page that failed.
     */
    public void loadCurrentPage() {
        loadImages(catalogId, String.valueOf(pageNumber), String.valueOf(pageSize));
    }

    public void clearMenuListener() {
        // Casts the host to MenuActivity, so this fragment must be hosted by one or the cast
        // throws ClassCastException.
        MenuActivity menuActivity = (MenuActivity) getActivity();
        menuActivity.setBackPressHandler(null);
    }

    public void setMenuListener() {
        MenuActivity menuActivity = (MenuActivity) getActivity();
        menuActivity.setBackPressHandler(this);
    }
}
