/*
 * Backs a ListView of sites, one row per AccountInfo showing its name. A tap is forwarded to the
 * owning screen through the Handler with the row's position as the message object. The screen then
 * resolves the site itself, for example with getItem.
 */
package list;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tellalio.vodbox.R;

import java.util.List;

import model.AccountInfo;

/**
 * A row per site, showing its name. A tap sends message 1001 with the row's position.
 */
public class SiteListAdapter extends BaseAdapter {

    private Context context = null;
    private List<AccountInfo> sites = null;
    private Handler handler = null;

    public SiteListAdapter(Context context, List<AccountInfo> sites, Handler handler) {
        this.context = context;
        this.sites = sites;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        // A null site list shows as empty.
        return (sites != null) ? sites.size() : 0;
    }

    @Override
    public AccountInfo getItem(int position) {
        return sites.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is offered; a recycled row is refilled by the lines
        // below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_site_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.site_list_item_name)).setText(sites.get(position).getName());
        // The listener is replaced on every bind so that a recycled row reports its current
        // position, not the one it was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message has what 1001 and obj set to the boxed position, so the handler must
                // read obj as an Integer.
                handler.sendMessage(Message.obtain(handler, 1001, position));
            }
        });
        return convertView;
    }
}
