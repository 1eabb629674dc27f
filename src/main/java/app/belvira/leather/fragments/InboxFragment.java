/*
 * Shows the messages served by one endpoint, tracks which ones the user has tapped, and opens a
 * message's link when it is tapped. onCreateView queues the load, then reads the read-id list from
 * UserPrefs and builds the adapter over the shared messages and readMessageIds lists. loadMessages
 * fills messages, notifies the adapter, and stores the batch's ids and a zero badge count in
 * UserPrefs. The read ids are written back when the view is destroyed. A back press replaces this
 * screen with OtherFragment.
 */
package app.belvira.leather.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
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
import app.belvira.leather.adapter.MessageAdapter;
import app.belvira.leather.callback.OrderActionListener;
import app.belvira.leather.model.Order;
import app.belvira.leather.utils.FragmentNavigator;
import app.belvira.leather.utils.NetworkHelper;
import app.belvira.leather.utils.UserPrefs;

import java.util.ArrayList;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OrderActionListener {

    private RecyclerView recyclerView;
    private LinearLayout nothingLayout;
    private MessageAdapter messageAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View connectionBlock;
    private Button tryAgainButton;
    private ArrayList<Order> messages;
    /**
     * Ids of the batch being loaded; loadMessages replaces this list on every call.
     */
    private ArrayList<String> messageIds;
    private ProgressDialog progressDialog;
    private UserPrefs userPrefs;
    /**
     * The tapped message's sender. The click handler also stores its title, body and link in the
     * fields below; only the link is read afterwards.
     */
    private String messageSender;
    /**
     * Ids of tapped messages. The same list object is given to the adapter and saved in
     * onDestroyView.
     */
    private ArrayList<String> readMessageIds;
    private String messageTitle;
    private String messageBody;
    private String messageLink;
    private FragmentNavigator fragmentNavigator;
    /**
     * Endpoint queried by POST with no form fields; it answers with success and a reserves array
     * of messages.
     */
    private String url = "https://app.example/sample/getmessage.php";

    @Override
    public void onDestroyView() {

        // Read ids reach UserPrefs only here, so every id tapped while the view was shown is saved
        // when it goes away.
        userPrefs.setReadMessageIds(readMessageIds);
        super.onDestroyView();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_inbox, parent, false);
        recyclerView = rootView.findViewById(R.id.fragment_inbox_listview);
        nothingLayout = rootView.findViewById(R.id.nothing_layout_inbox);
        LinearLayout explainLayout = rootView.findViewById(R.id.inbox_explain_ll);
        TextView filterText = rootView.findViewById(R.id.inbox_filter_tv);
        connectionBlock = rootView.findViewById(R.id.connection_block);
        tryAgainButton = rootView.findViewById(R.id.try_again_btn);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefresh);

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);

        userPrefs = new UserPrefs(getContext());

        swipeRefreshLayout.setOnRefreshListener(this);

        recyclerView.setHasFixedSize(true);
        // The same list object is handed to the adapter below; loadMessages inserts into it and
        // then calls notifyDataSetChanged.
        messages = new ArrayList<>();

        fragmentNavigator = new FragmentNavigator(getContext());
        // This call only queues the request. messageAdapter and readMessageIds, which the response
        // and click handlers use, are assigned just below it.
        loadMessages();

        readMessageIds = userPrefs.getReadMessageIds();

        messageAdapter = new MessageAdapter(getContext(), messages, readMessageIds, "پیام");
        messageAdapter.setOnMessageClickListener(new MessageAdapter.MessageClickListener() {
            @Override
            public void onMessageClick(int position, View item) {

                messageTitle = messageAdapter.getTitle(position);
                messageSender = messageAdapter.getSender(position);
                messageBody = messageAdapter.getBody(position);
                messageLink = messageAdapter.getLink(position);

                String messageId = messageAdapter.getMessageId(position);
                // Greys the tapped row at once. The id also goes into readMessageIds, the list the
                // adapter was given.
                item.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey_200));
                // Keeps readMessageIds free of duplicates: an id already present is not added
                // again.
                if (readMessageIds.isEmpty() || !readMessageIds.contains(messageId)) {
                    readMessageIds.add(messageId);
                }

                // isEmpty is called on the link, so getLink must return a non-null string.
                if (messageLink.isEmpty()) {
                    Toast.makeText(getContext(), getResources().getString(R.string.no_link), Toast.LENGTH_SHORT).show();
                } else {
                    new NetworkHelper(getContext()).openUrl(messageLink);
                }

            }
        });
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(messageAdapter);


        registerBackHandler();

        return rootView;
    }

    @Override
    public void onBackPressed() {
        ((MenuActivity) getActivity()).setBackPressHandler(null);
        // The back handler is cleared first so the activity stops routing back presses here, then
        // nav_frame's content is replaced.
        fragmentNavigator.replaceFragmentInContainer(new OtherFragment(), R.id.nav_frame);
    }

    @Override
    public void onRefresh() {
        // Drops the current rows so that the reload does not list them twice.
        messageAdapter.clearMessages();
        loadMessages();
    }

    /**
     * Loads the whole message list in one request and adds it to the shared messages list.
     */
    public void loadMessages() {
        connectionBlock.setVisibility(View.GONE);
        // Always shows the spinner, since there is no paging.
        swipeRefreshLayout.setRefreshing(true);

        // A new id list per load, so setMessageIds receives only the ids in this response.
        messageIds = new ArrayList<String>();

        Request<String> request = new StringRequest(Request.Method.POST, url,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            int success = jsonObj.getInt("success");

                            if (success == 1) {
                                swipeRefreshLayout.setRefreshing(false);
                                connectionBlock.setVisibility(View.GONE);

                                // Messages arrive under the reserves key, and each item must carry
                                // every key read below or the whole load fails in the catch block.
                                JSONArray messageArray = jsonObj.getJSONArray("reserves");
                                for (int i = 0; i < messageArray.length(); i++) {
                                    JSONObject item = messageArray.getJSONObject(i);
                                    String id = item.getString("m_id");

                                    String title = item.getString("m_title");

                                    String shortContent = item.getString("m_short_content");

                                    String bigContent = item.getString("m_big_content");

                                    String link = item.getString("m_link");

                                    String date = item.getString("m_start_date");

                                    Order messageModel = new Order(
                                            title,
                                            bigContent,
                                            shortContent,
                                            link,
                                            id,
                                            false,
                                            date);

                                    // messageIds is new on each call, so here add(i) simply
                                    // appends. Into messages, items are inserted at index i, which
                                    // places this batch ahead of any rows already held. Example:
                                    // with [A, B] held and X, Y received, the list becomes [X, A,
                                    // B] and then [X, Y, A, B].
                                    messageIds.add(i, id);
                                    messages.add(i, messageModel);
                                }
                                // The check uses messages.size(), the list the adapter shows.
                                if (messages.size() < 1) {
                                    nothingLayout.setVisibility(View.VISIBLE);
                                } else {
                                    nothingLayout.setVisibility(View.GONE);
                                }
                                messageAdapter.notifyDataSetChanged();
                                // Runs after every successful load, including an empty one: the
                                // stored ids become exactly this batch and the badge count is set
                                // to "0".
                                userPrefs.setMessageIds(messageIds);
                                userPrefs.setBadgeCount("0");


                            } else if (success == 0) {
                                // When success is 0, a toast is shown and the connection block
                                // stays hidden.
                                swipeRefreshLayout.setRefreshing(false);
                                Toast.makeText(getContext(), getResources().getString(R.string.failed_add), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            swipeRefreshLayout.setRefreshing(false);
                            connectionBlock.setVisibility(View.VISIBLE);
                            tryAgainButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Items read before the bad one are dropped, as a refresh
                                    // does, so the retry does not list them twice.
                                    messageAdapter.clearMessages();
                                    loadMessages();
                                }
                            });
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // onResponse never ran, so no rows were added, and the retry reloads
                        // without clearing.
                        swipeRefreshLayout.setRefreshing(false);
                        connectionBlock.setVisibility(View.VISIBLE);
                        tryAgainButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadMessages();
                            }
                        });
                    }
                }) {
        };
        // Volley policy: 20000 ms timeout, one retry, and a backoff multiplier of 1.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));

        // Tags the request with this fragment so the shared queue can cancel it by tag.
        request.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(request);
    }


    /**
     * Casts the host to MenuActivity and makes the activity route back presses to onBackPressed.
     */
    public void registerBackHandler() {
        ((MenuActivity) getActivity()).setBackPressHandler(this);
    }
}
