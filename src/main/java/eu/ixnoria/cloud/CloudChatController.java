package eu.ixnoria.cloud;

import android.net.Uri;

import eu.ixnoria.chat.ChatController;
import eu.ixnoria.chat.ChatMessage;
import eu.ixnoria.lib.mnkit.MNJSON;
import eu.ixnoria.lib.mnkit.MNKit;
import eu.ixnoria.lib.mnkit.MNToast;
import eu.ixnoria.lib.uikit.UIViewController;
import eu.ixnoria.tjesgameschess.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chat of the current cloud game. Entries are {"side","text","t"} (t in seconds); entries of
 * the other side are incoming. Sent lines go to the server with send_chat; the next poll brings
 * the whole chat back.
 */
public class CloudChatController extends ChatController
{
	public int ourColor;
	public JSONArray chatArray;
	private final UIViewController vc;

	public CloudChatController(UIViewController vc)
	{
		super(vc);
		this.vc = vc;
		ourColor = CloudSession.sharedInstance().ourColor();
	}

	/** Shows the chat held in s (a JSON array as text), replacing the shown messages. */
	public void setString(String s)
	{
		chatArray = MNJSON.arrayFromString(s);
		adapterMessages.clear();
		for (int i = 0; i < chatArray.length(); i++) {
			processMessage(chatArray.optJSONObject(i));
		}
	}

	public void processMessage(JSONObject jsonObj)
	{
		boolean incoming = MNJSON.intForKey(jsonObj, "side") != ourColor;
		CloudSession session = CloudSession.sharedInstance();
		ChatMessage message = new ChatMessage();
		message.setUsername(incoming ? session.opponent : session.username);
		message.setMessage(MNJSON.stringForKey(jsonObj, "text"));
		message.setDate(new Date(1000L * jsonObj.optLong("t")));
		message.setIncomingMessage(incoming);
		adapterMessages.add(message);
	}

	@Override
	public void sendText(String text)
	{
		CloudSession session = CloudSession.sharedInstance();
		ChatMessage message = new ChatMessage();
		message.setUsername(session.username);
		message.setMessage(text);
		message.setDate(new Date());
		message.setIncomingMessage(false);
		adapterMessages.add(message);

		TGWS tgws = TGWS.sharedInstance();
		String url = tgws.urlWithAction("send_chat&spel=1&id=" + session.game_id + "&side=" + ourColor + "&text=" + Uri.encode(text));
		tgws.doit(vc, url, new TGWS.Callback() {
			@Override
			public void onResult(boolean success, String response) {
				if (!success) {
					MNToast toast = new MNToast(vc, MNKit.getString(R.string.kLoc_No_internet), 0);
					toast.show();
				}
			}
		});
	}
}
