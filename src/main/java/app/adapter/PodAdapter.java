/*
 * Lists saved post name or mail entries for PartsSelectorDialog; mode 0 selects names and any
 * other value selects mails. Each row shows the entry text, a remove button and a check icon that
 * appears on the first row only. Removing an entry deletes it from HistoryDatabase first and then
 * drops it from this adapter's list.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.nortator.PartsSelectorDialog;
import app.history.HistoryDatabase;
import app.support.Logger;

import java.util.ArrayList;

import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.SelectPod;

public class PodAdapter extends ArrayAdapter<SelectPod> {

    private final HistoryDatabase repository;
    private final LayoutInflater inflater;
    private final ArrayList<SelectPod> pods;
    private static final String logTag = "w";
    private final int mode;

    public PodAdapter(PartsSelectorDialog fragment, ArrayList<SelectPod> pods, int mode) {
        super(fragment.requireContext(), 0, pods);
        this.inflater = (LayoutInflater) fragment.requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // レポジトリ
        this.repository=HistoryDatabase.getInstance(fragment.getContext());
        // 一覧
        this.pods = pods;
        // 0 means the entries are post names; any other value means mail entries, which decides
        // the delete call used by RemoveClickListener.
        this.mode = mode;
    }

    @SuppressLint({"InflateParams", "ViewHolder"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectPod pod = this.pods.get(position);
        if (pod == null) return convertView;

        // A new row is inflated on every call, so each bind sets the button and check visibility
        // from scratch.
        convertView = this.inflater.inflate(R.layout.list_post_parts, null);

        // An empty entry is shown with a placeholder label instead of blank text.
        String formattedItem = (pod.text.isEmpty())? "(記入しない)" : String.format("%s", pod.text);
        TextView nameView = convertView.findViewById(R.id.item_name);
        nameView.setText(formattedItem);
        // 削除ボタン
        Button removeButton = convertView.findViewById(R.id.button_item_remove);
        if (removeButton != null) {
            removeButton.setOnClickListener(new RemoveClickListener(pod, position));
            // Empty and "sage" entries get no visible remove button; all other entries show it.
            if(pod.text.isEmpty() || pod.text.equals("sage")){
                removeButton.setVisibility(View.GONE);
            }else{
                removeButton.setVisibility(View.VISIBLE);
            }

        }

        ImageView checkbox = convertView.findViewById(R.id.item_check);
        if (checkbox != null) {
            // Only position 0 shows the check; the others use INVISIBLE, which keeps the icon's
            // space in the row.
            checkbox.setVisibility((position == 0) ? View.VISIBLE : View.INVISIBLE);
        }

        return convertView;
    }

    private class RemoveClickListener implements View.OnClickListener {
        private final SelectPod pod;
        int position;

        RemoveClickListener(SelectPod pod, int position) {
            this.pod = pod;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // The database delete uses the pod's own position field, not the row index stored in
            // this listener; the pod is then removed from the adapter and the list refreshed.
            Logger.logTagged(logTag,"ITEM CLICK:" + this.pod.position);
            if (mode==0) {
                repository.deletePostName(pod.position);
            }else {
                repository.deletePostMail(pod.position);
            }

            PodAdapter.this.remove(pod);
            PodAdapter.this.notifyDataSetChanged();
        }
    }
}
