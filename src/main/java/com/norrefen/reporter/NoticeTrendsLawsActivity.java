/*
 * Paged news list for the channel given in the "channelId" extra. A refresh resets the page to 1.
 * A load-more raises the page and sends the last item's news_time. Both go through DataLoader, and
 * taskFinished receives the result, then replaces or appends mDataArray and turns load-more on or
 * off by page size. Read state is a cached list of account-prefixed content ids. The adapter reads
 * it to grey out titles, and a tap on an item adds to it before the detail page opens.
 */
package com.norrefen.reporter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrarix.CacheHandler;
import com.model.DataLoader;
import com.model.TaskType;
import com.util.ContentAdapter;
import com.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 四字字头的新闻
 */
public class NoticeTrendsLawsActivity extends ListViewPullActivity {

    /**
     * All loaded items in display order; null until the first successful response.
     */
    JSONArray mDataArray = null;
    int mPageNo = 1;
    /**
     * Set by a load-more so that taskFinished appends its result instead of replacing the list, or
     * undoes the page increment on failure.
     */
    boolean mIsReadMore = false;
    /**
     * Entries are "<account>_<content_id>". Account "u1" and content "88" give "u1_88", so each
     * account on the device keeps its own read state.
     */
    ArrayList<String> mReadList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getIntent().getStringExtra("title"));
        mReadList = CacheHandler.getInstance().getReadFileList(this);
        mListView.startRefresh();
    }

    private void addToRead(String filename) {
        String userAccount = DataLoader.getInstance().getUserAccount(this);
        // The duplicate check means the list is saved and the rows redrawn only when an item is
        // read for the first time.
        if (!mReadList.contains(userAccount + "_" + filename)) {
            mReadList.add(userAccount + "_" + filename);
            CacheHandler.getInstance().saveReadFile(this, mReadList);
            if (mListAdapter != null)
                mListAdapter.notifyDataSetChanged();
        }
    }

    private boolean isRead(String filename) {
        String userAccount = DataLoader.getInstance().getUserAccount(this);
        return mReadList.contains(userAccount + "_" + filename);
    }

    @Override
    public void getHeaderView() {
    }

    @Override
    public void getAdapter() {
        mListAdapter = new ContentAdapter() {

            @Override
            public int getCount() {
                return (mDataArray != null && mDataArray.length() > 0) ? mDataArray
                        .length() : 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = ViewGroup
                            .inflate(NoticeTrendsLawsActivity.this,
                                    R.layout.listcell_notice, null);
                }
                // optJSONObject gives null for a missing or non-object entry, and the inflated or
                // recycled view is then returned without new text.
                JSONObject item = mDataArray.optJSONObject(position);
                if (item != null) {
                    ((TextView) convertView.findViewById(R.id.listcell_title))
                            .setText(item.optString("title"));
                    // Values longer than 16 characters are cut to their first 16; a 19-character
                    // value loses its last three.
                    String dates = item.optString("news_time");
                    if (!Utils.isTextEmpty(dates) && dates.length() > 16)
                        dates = dates.substring(0, 16);
                    ((TextView) convertView.findViewById(R.id.listcell_date))
                            .setText(dates);
                    // INVISIBLE hides the unread dot but keeps its space, so read and unread
                    // titles stay aligned.
                    if (isRead(item.optString("content_id"))) {
                        convertView.findViewById(R.id.group_point)
                                .setVisibility(View.INVISIBLE);
                        ((TextView) convertView.findViewById(R.id.listcell_title))
                                .setTextColor(Color.parseColor("#898989"));
                    } else {
                        convertView.findViewById(R.id.group_point)
                                .setVisibility(View.VISIBLE);
                        ((TextView) convertView.findViewById(R.id.listcell_title))
                                .setTextColor(Color.parseColor("#454545"));
                    }
                }
                return convertView;
            }
        };
    }

    @Override
    public void OnItemClickListener(AdapterView<?> parent, View view,
                                    int position, long id) {
        if (mDataArray == null || mDataArray.length() == 0) {
            return;
        }
        // The position is offset by one, so position 1 maps to the first item. Position 0 gives
        // index -1, for which optJSONObject returns null, and nothing happens.
        JSONObject obj = mDataArray.optJSONObject(position - 1);
        if (obj != null) {
            // Marked read before the detail opens, so the row is already grey when the user comes
            // back.
            addToRead(obj.optString("content_id"));
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", getIntent().getStringExtra("title"));
            intent.putExtra("content_title", obj.optString("title"));
            intent.putExtra("contentId", obj.optString("content_id"));
            intent.putExtra("time", obj.optString("news_time"));
            intent.putExtra("author", obj.optString("author"));
            startActivity(intent);
        }
    }

    @Override
    public void OnRefreshListener() {
        // The first page is requested with an empty time value.
        mPageNo = 1;
        DataLoader.getInstance().startTaskForResult(
                TaskType.TaskOrMethod_FindNewsinfoList,
                DataLoader.getInstance().getFindNewsinfoListParams("",
                        mPageNo, getIntent().getStringExtra("channelId")), this);
    }

    @Override
    public void OnRemoreListener() {
        // The last item's news_time goes with the page number as a cursor. It stays empty if there
        // is no data or if the lookup throws.
        String time = "";
        if (mDataArray != null && mDataArray.length() > 0) {
            try {
                time = mDataArray.optJSONObject(mDataArray.length() - 1)
                        .optString("news_time");
            } catch (Exception e) {
            }
        }
        mIsReadMore = true;
        // The page is raised before the request; taskFinished lowers it again when the result is
        // null or an Error.
        mPageNo++;
        DataLoader.getInstance().startTaskForResult(
                TaskType.TaskOrMethod_FindNewsinfoList,
                DataLoader.getInstance().getFindNewsinfoListParams(time,
                        mPageNo, getIntent().getStringExtra("channelId")), this);
    }

    @Override
    public void taskFinished(TaskType type, Object result) {
        super.taskFinished(type, result);
        // The pull or load indicator is stopped on every result, whether it succeeded or failed.
        if (mListView != null)
            mListView.complete();
        // A failed load-more leaves the page number as it was, so the next request replaces or
        // asks for the same page again.
        if (mIsReadMore && (result == null || result instanceof Error)) {
            mIsReadMore = false;
            mPageNo--;
        }
        if (result != null) {
            // An Error is shown as a toast, and the current list stays as it was.
            if (result instanceof Error) {
                Toast.makeText(this, ((Error) result).getMessage(),
                        Toast.LENGTH_SHORT).show();
            } else {
                switch (type) {
                    case TaskOrMethod_FindNewsinfoList: {
                        JSONArray data = null;
                        if (result instanceof JSONObject) {
                            if (((JSONObject) result).has("resultList")) {
                                data = ((JSONObject) result)
                                        .optJSONArray("resultList");
                            }
                        }
                        // A page of 20 or more items enables load-more; for example, 12 items
                        // marks the last page and turns it off.
                        if (data != null && data.length() > 19)
                            mListView.setRemoreable(true);
                        else
                            mListView.setRemoreable(false);
                        if (mIsReadMore) {
                            mIsReadMore = false;
                            mDataArray = DataLoader.getInstance().joinJSONArray(
                                    mDataArray, data);
                        } else {
                            mDataArray = data;
                        }

                        if (mListAdapter != null)
                            mListAdapter.notifyDataSetChanged();
                    }
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
