/*
 * Holds one conversation's messages in arrival order and turns each into a list row. add and clear
 * change the list and then call notifyDataSetChanged so an attached list redraws, and getView
 * builds each row from the message's fields.
 */
package eu.ixnoria.chat;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * The messages of one conversation for a list: incoming ones on the left, our own on the right,
 * each with its sender and time.
 */
public class MessagesAdapter extends BaseAdapter
{
	private final Context context;
	private final ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

	public MessagesAdapter(Context context)
	{
		this.context = context;
	}

	public void add(ChatMessage message)
	{
		messages.add(message);
		// Without this notice an attached list keeps showing the old count and rows.
		notifyDataSetChanged();
	}

	public void clear()
	{
		messages.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return messages.size();
	}

	@Override
	public ChatMessage getItem(int position)
	{
		return messages.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// An id is only the row's position, not anything stored in the message.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ChatMessage message = getItem(position);
		// A fresh row is built on each call from the message at that position.
		LinearLayout row = new LinearLayout(context);
		row.setGravity(message.isIncomingMessage() ? Gravity.LEFT : Gravity.RIGHT);
		TextView textView = new TextView(context);
		// A message with no date shows only its name; otherwise a space and the short time follow,
		// e.g. "user 14:05".
		String time = message.getDate() == null ? "" : " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(message.getDate());
		textView.setText(message.getUsername() + time + "\n" + message.getMessage());
		textView.setTextColor(Color.BLACK);
		// Incoming messages get a white background and our own a light blue one; both use black
		// text.
		textView.setBackgroundColor(message.isIncomingMessage() ? 0xFFFFFFFF : 0xFFCCE5FF);
		textView.setPadding(12, 6, 12, 6);
		row.setPadding(6, 3, 6, 3);
		row.addView(textView);
		return row;
	}
}
