/*
 * Lists selectable lines, with an automatic-choice entry at the head. setLines rebuilds two lists:
 * the full list, and, if WebSocket-only mode is on at that moment, a list filtered to lines whose
 * isWebSocket is true. getCurrentLines decides which of the two lists every Adapter method reads.
 * getView highlights the row whose id equals selectedId and shows each line's average round-trip
 * time.
 */
package com.belmemex.mobile.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tordevio.core.util.CollectionUtils;
import com.belmemex.mobile.R;
import com.brivotra.shadowsocks.entity.LineInfo;

import java.util.ArrayList;
import java.util.List;

public class LineAdapter extends BaseAdapter {
	List<LineInfo> allLines=new ArrayList<>();
	List<LineInfo> webSocketLines=new ArrayList<>();
	/**
	 * The automatic entry also has id -1, so that entry is highlighted until setSelectedId picks
	 * another.
	 */
	private int selectedId = -1;
	Context context;
	boolean webSocketOnly;
	public LineAdapter(Context context) {
        super();
        this.context=context;
    }

	/**
	 * Call this before setLines. The filtered list is filled only inside setLines, so switching
	 * the mode on afterwards shows an empty or outdated list until lines are set again.
	 */
	public void setWebSocketOnly(boolean webSocketOnly) {
		this.webSocketOnly = webSocketOnly;
	}

    @Override
    public int getCount() {
        return getCurrentLines().size();
    }

    @Override
    public LineInfo getItem(int position) {
        return getCurrentLines().get(position);
    }

    private List<LineInfo> getCurrentLines() {
        return webSocketOnly ? webSocketLines : allLines;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       LineViewHolder lineViewHolder=null;
        if(convertView==null){
            lineViewHolder=new LineViewHolder();
			convertView=LayoutInflater.from(context).inflate(R.layout.item_line_list, null);
			lineViewHolder.signalIcon=convertView.findViewById(R.id.iv_signal);
			lineViewHolder.selectIcon=convertView.findViewById(R.id.iv_sel);
			lineViewHolder.rttView=convertView.findViewById(R.id.tv_ms);
			lineViewHolder.nameView=convertView.findViewById(R.id.tv_name);
			convertView.setTag(lineViewHolder);
        }else{
			lineViewHolder=(LineViewHolder)convertView.getTag();
        }
        LineInfo lineInfo=getCurrentLines().get(position);
        int currentId = lineInfo.getId();
        // The selected row gets a green name and time with the check icon visible. Other rows are
        // reset to black and gray, and the icon keeps its space but is hidden.
        if (currentId == this.selectedId) {
			lineViewHolder.nameView.setTextColor(ContextCompat.getColor(context, R.color.pay_green));
			lineViewHolder.rttView.setTextColor(ContextCompat.getColor(context, R.color.pay_green));
			lineViewHolder.selectIcon.setVisibility(View.VISIBLE);
		} else {
			lineViewHolder.nameView.setTextColor(ContextCompat.getColor(context, R.color.col_black));
			lineViewHolder.rttView.setTextColor(ContextCompat.getColor(context, R.color.col_gray));
			lineViewHolder.selectIcon.setVisibility(View.INVISIBLE);
		}
        // The automatic entry (id -1) has its time field removed from the layout.
        if(lineInfo.getId()==-1){
            lineViewHolder.rttView.setVisibility(View.GONE);
        }else{
            lineViewHolder.rttView.setVisibility(View.VISIBLE);
        }
        if(!TextUtils.isEmpty(lineInfo.name)){
			lineViewHolder.nameView.setText(lineInfo.name);
        }else{
			lineViewHolder.nameView.setText("");
        }
        // Zero or negative averages are treated as unmeasured and show --ms; for example, 85 shows
        // 85ms.
        if(lineInfo.getAvgRttMs()<=0){
			lineViewHolder.rttView.setText("--ms");
        }else{
			lineViewHolder.rttView.setText(lineInfo.getAvgRttMs()+"ms");
        }
        return convertView;
    }
    
	public void setLines(List<LineInfo> lineInfos){
    	// Null or empty input is ignored, leaving the previous lines on screen.
    	if(CollectionUtils.isEmpty(lineInfos))
    		return;
		allLines.clear();
		webSocketLines.clear();
    	// The same automatic-entry object goes at index 0 of both lists, with its label taken from
    	// a string resource.
    	LineInfo allInfo=new LineInfo(-1,context.getString(R.string.auto_select1));
    	if (webSocketOnly) {
			for (LineInfo lineInfo : lineInfos) {
				if (lineInfo.isWebSocket()) {
					webSocketLines.add(lineInfo);
				}
			}
			webSocketLines.add(0, allInfo);
		}
		allLines.add(allInfo);// auto-select entry first
		allLines.addAll(lineInfos);
    	this.notifyDataSetChanged();
    }
    
    class LineViewHolder{
        ImageView signalIcon, selectIcon;
        TextView rttView, nameView;
    }

	/**
	 * This does not refresh the list; rows show the new highlight after notifyDataSetChanged or
	 * the next rebind.
	 */
	public void setSelectedId(int selectedId) {
		this.selectedId = selectedId;
	}
}
