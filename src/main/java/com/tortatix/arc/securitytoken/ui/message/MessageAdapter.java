/*
 * Binds messages to list rows showing a logo, a title and the content. Logos load asynchronously
 * through Universal Image Loader with disk caching. The title color depends on whether the message
 * has been read. Each unread message that is shown gets an in-memory markedRead flag;
 * MessageFragment.MarkReadTask later writes those flags to the database and clears them.
 */
package com.tortatix.arc.securitytoken.ui.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tortatix.arc.securitytoken.R;
import com.tortatix.arc.securitytoken.bean.Message;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.view.CircleImageView;

import java.util.List;

public class MessageAdapter extends BaseAdapter {
    private static final Logger logger = Logger.getLogger(MessageAdapter.class.getCanonicalName());
    /**
     * Loaded logos are also cached on disk.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).build();
    private Context context;
    private List<Message> messages;
    private LayoutInflater inflater;
    public MessageAdapter(Context context, List<Message> messages) {
        this.context = context;
        this.messages = messages;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message message = messages.get(position);
        ViewHolder view;
        // A holder keeps the three views so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.message_item, null);
            view = new MessageAdapter.ViewHolder();
            view.icon = (CircleImageView) convertView.findViewById(R.id.messageIconImageView);
            view.title = (TextView) convertView.findViewById(R.id.messageTitleTextView);
            view.content = (TextView) convertView.findViewById(R.id.messageContentTextView);
            convertView.setTag(view);
        } else {
            view = (ViewHolder) convertView.getTag();
        }

        // The default icon is set first so that a recycled row does not show the previous
        // message's logo while the new one loads.
        view.icon.setImageResource(R.drawable.message_icon);
        ImageLoader.getInstance().displayImage(message.getLogoUrl(), view.icon, imageOptions);
        logger.debug("message.iconUrl=" + message.getLogoUrl());
        view.title.setTextColor(message.isRead() ? context.getResources().getColor(R.color.messagehasReadTitleColor) : context.getResources().getColor(R.color.messageNotReadTitleColor));
        view.title.setText(message.getTitle());
        view.content.setText(message.getContent());
        // Only unread messages not yet flagged get the flag. The database is not touched here.
        if (!message.isRead() && !message.isMarkedRead()) {
            message.setMarkedRead(true);
        }

        return convertView;
    }

    static class ViewHolder {
        CircleImageView icon;
        TextView title;
        TextView content;
    }
}
