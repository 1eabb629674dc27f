/*
 * Shows messages in a RecyclerView, each taken from an Order whose fields are reused: id as title,
 * name as body, code as start date, status as message id, description as sender and date as link.
 * Tapping a row's full-text button greys the row and records the message id in the read list. It
 * then saves that list through UserPrefs and either opens the link or shows a no-link toast. On
 * every bind the saved read ids are loaded again from UserPrefs, and rows whose id is among them
 * get a grey background. Taps on the whole row go to a static MessageClickListener.
 */
package app.belvira.leather.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.belvira.leather.R;
import app.belvira.leather.model.Order;
import app.belvira.leather.utils.ExpandableTextView;
import app.belvira.leather.utils.NetworkHelper;
import app.belvira.leather.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    private List<Order> messages;
    /**
     * Static, so the latest listener set on any MessageAdapter receives row taps from all of them.
     */
    private static MessageClickListener clickListener;
    /**
     * Holds only the most recently inflated row view.
     */
    View rowView;
    /**
     * In-memory read list shared with the caller; button taps add to it and write the whole list
     * back to UserPrefs.
     */
    private ArrayList<String> readMessageIds;
    UserPrefs readStore;
    /**
     * Filled from the tapped message just before its link is handled, so they hold the values of
     * the last tap.
     */
    public String sender, title, link, body;

    public Context context;

    public MessageAdapter(Context context, List<Order> messages, ArrayList<String> readMessageIds, String customerCode) {
        this.context = context;
        this.messages = messages;
        this.readMessageIds = readMessageIds;

    }


    public void setOnMessageClickListener(MessageClickListener listener) {
        this.clickListener = listener;
    }


    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_message_layout, parent, false);
        rowView = view;
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, @SuppressLint("RecyclerView") int position) {

        // A new UserPrefs is created on every bind, and this row's button handler saves through
        // it.
        readStore = new UserPrefs(context);

        Order message = messages.get(position);

        holder.titleView.setText(message.getId());
        holder.bodyView.setText(message.getName());
        holder.startDateView.setText(message.getCode());

        holder.fullTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The values are read by the position captured when this row was bound.
                title = getTitle(position);
                sender = getSender(position);
                body = getBody(position);
                link = getLink(position);

                final String messageId = getMessageId(position);

                // Greys the container at once; later binds set the grey or cleared background on
                // itemView from the saved ids.
                holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_200));

                //save the id of message if it does not already exist
                if (readMessageIds.isEmpty() || !readMessageIds.isEmpty()
                        && !readMessageIds.contains(messageId)) {
                    readMessageIds.add(messageId);
                }

                //save the read message ids
                readStore.setReadMessageIds(readMessageIds);

                // An empty link string shows a toast instead of opening anything.
                if (link.isEmpty()) {
                    Toast.makeText(context, context.getResources().getString(R.string.no_link), Toast.LENGTH_SHORT).show();
                } else {
                    new NetworkHelper(context).openUrl(link);
                }
            }
        });

        // Reads the saved ids rather than the in-memory list; the null background in the else
        // branch clears grey left on a recycled holder.
        UserPrefs prefs = new UserPrefs(context);
        ArrayList<String> seenMessages = prefs.getReadMessageIds();
        if (!seenMessages.isEmpty() && seenMessages.contains(messages.get(position).getStatus())) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_200));
        } else {
            holder.itemView.setBackground(null);
        }
    }

    @Override
    public int getItemCount() {
        // The messages list must be non-null here, because there is no null check.
        return messages.size();
    }


    public String getMessageId(int position) {
        return messages.get(position).getStatus();
    }

    public void clearMessages() {
        messages.clear();
        notifyDataSetChanged();
    }

    public String getSender(int position) {
        return messages.get(position).getDescription();
    }

    public String getBody(int position) {
        return messages.get(position).getName();
    }

    public String getLink(int position) {
        return messages.get(position).getDate();
    }

    public String getTitle(int position) {
        return messages.get(position).getId();
    }

    class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView titleView;
        public ExpandableTextView bodyView;
        public TextView startDateView;
        public Button fullTextButton;
        public LinearLayout container;

        public MessageViewHolder(View view) {
            super(view);
            // Only a click listener is registered, so this registration never calls onLongClick
            // below.
            view.setOnClickListener(this);

            titleView = view.findViewById(R.id.message_title_tv_row);
            bodyView = view.findViewById(R.id.message_text_tv_row);
            startDateView = view.findViewById(R.id.message_start_date_tv_row);
            fullTextButton = view.findViewById(R.id.message_full_text_btn);
            container = view.findViewById(R.id.message_ll);

        }

        @Override
        public void onClick(View v) {
            clickListener.onMessageClick(getAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }

    public interface MessageClickListener {
        void onMessageClick(int position, View view);
    }

}
