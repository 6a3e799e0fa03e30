/*
 * Runs a keyword search over news: the editor's search action starts a DataLoader task, and
 * taskFinished stores the resulting array in mDataArray for the list adapter. Tapping a row marks
 * it read and opens WebViewActivity with that item's fields. Read state is a list of
 * "account_contentId" strings loaded from CacheHandler at start, saved back whenever a new entry
 * is added, and used by getView to gray out read titles and hide their dot.
 */
package com.norrefen.reporter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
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

public class SearchActivity extends BaseActivity {

    ListView mListView;
    
    ContentAdapter mAdapter;
    
    /**
     * Null until the first search that returns rows; each later such search replaces it whole,
     * while an empty search leaves the previous rows showing.
     */
    JSONArray mDataArray;
    
    /**
     * Entries join the user account and the content id, so an item read under one account still
     * shows as unread under another.
     */
    ArrayList<String> mReadList;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        getNavBar().setVisibility(View.GONE);
        mReadList = CacheHandler.getInstance().getReadFileList(this);
        mListView = (ListView)findViewById(R.id.listview);
        mListView.setAdapter(mAdapter = new ContentAdapter() {
            
            @Override
            public int getCount() {
                return mDataArray == null || mDataArray.length() <= 0 ? 0 : mDataArray.length();
            }
            
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if(convertView == null) {
                    convertView = ViewGroup.inflate(SearchActivity.this, R.layout.listcell_notice, null);
                }
                // optJSONObject yields null for a non-object entry, and the view is then returned
                // without rebinding.
                JSONObject obj = mDataArray.optJSONObject(position);
                if(obj != null) {
                    ((TextView)convertView.findViewById(R.id.listcell_title)).setText(obj.optString("title"));
                    String date = obj.optString("news_time");
                    // Keeps only the first 16 characters, so a 19-character timestamp loses its
                    // last 3; shorter or empty values are shown as they are.
                    if(!Utils.isTextEmpty(date) && date.length() > 16) {
                        date = date.substring(0, 16);
                    }
                    ((TextView)convertView.findViewById(R.id.listcell_date)).setText(date);
                    // Both branches set visibility and color because rows are recycled; setting
                    // only one case would let a reused row keep the previous item's read styling.
                    if(isRead(obj.optString("content_id"))) {
                        convertView.findViewById(R.id.group_point).setVisibility(View.INVISIBLE);
                        ((TextView)convertView.findViewById(R.id.listcell_title)).setTextColor(Color.parseColor("#898989"));
                    }else{
                        convertView.findViewById(R.id.group_point).setVisibility(View.VISIBLE);
                        ((TextView)convertView.findViewById(R.id.listcell_title)).setTextColor(Color.parseColor("#454545"));
                    }
                }
                return convertView;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                if(mDataArray == null || mDataArray.length() == 0) {
                    return;
                }
                JSONObject obj = mDataArray.optJSONObject(position);
                if(obj != null){
                    // Marking read before starting the detail screen makes the row already grayed
                    // when the user comes back.
                    addToRead(obj.optString("content_id"));
                    Intent intent = new Intent(SearchActivity.this, WebViewActivity.class);
                    intent.putExtra("title", getResources().getString(R.string.search_details_title));
                    intent.putExtra("content_title", obj.optString("title"));
                    intent.putExtra("contentId", obj.optString("content_id"));
                    intent.putExtra("time", obj.optString("news_time"));
                    intent.putExtra("author", obj.optString("author"));
                    startActivity(intent);
                }
            }
        });
        
        ((EditText)findViewById(R.id.editview)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME actions may arrive with a null event, so the Enter key check tests for null
                // first; a hardware Enter key searches on its press only, not again on its release.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    String str = ((EditText)findViewById(R.id.editview)).getText().toString();
                    // An empty keyword only shows a toast; otherwise the keyboard is hidden and
                    // the dialog shown before the task starts, and taskFinished removes the
                    // dialog.
                    if(Utils.isTextEmpty(str)) {
                        Toast.makeText(SearchActivity.this, getResources().getString(R.string.search_key_null), Toast.LENGTH_SHORT).show();
                    }else{
                        Utils.removeSoftKeyboard(SearchActivity.this);
                        showDialogCustom();
                        DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_FindNewsByKeyword, 
                                DataLoader.getInstance().getFindNewsByKeywordParams(str), SearchActivity.this);
                    }
                }
                // Returning true for every action consumes it, so the editor runs no default
                // handling of its own.
                return true;
            }
        });
        
        // Focus is requested on the search field half a second after onCreate rather than at once.
        new Handler().postDelayed(new Runnable() {
            
            @Override
            public void run() {
                findViewById(R.id.editview).setFocusable(true);
                findViewById(R.id.editview).requestFocus();  

            }
        }, 500);
    }

    public void onCancelClick(View view) {
        finish();
    }
    
    /**
     * Adds the key only when absent, which keeps the list free of duplicates and skips saving and
     * redrawing for an item already read; the whole list is saved on each addition.
     */
    private void addToRead(String id) {
        String user = DataLoader.getInstance().getUserAccount(this);
        if(!mReadList.contains(user + "_" + id)) {
            mReadList.add(user + "_" + id);
            CacheHandler.getInstance().saveReadFile(this, mReadList);
            if(mAdapter != null)
                mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Builds the same account-prefixed key as addToRead, so both must keep using the same format.
     */
    private boolean isRead(String id){
        String user = DataLoader.getInstance().getUserAccount(this);
        return mReadList.contains(user + "_" + id);
    }
    
    /**
     * A null result ends silently and an Error shows its message. For the search task, a missing
     * or empty resultList opens a message dialog and keeps the current rows; otherwise the rows
     * are replaced and the list redrawn.
     */
    @Override
    public void taskFinished(TaskType type, Object result) {
        super.taskFinished(type, result);
        removeDialogCustom();
        if(result == null) {
            return;
        }
        if (result instanceof Error) {
            Toast.makeText(this, ((Error) result).getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        switch (type) {
            case TaskOrMethod_FindNewsByKeyword:
                JSONArray temp = null;
                if (result instanceof JSONObject && ((JSONObject) result).has("resultList")) {
                    temp = ((JSONObject) result).optJSONArray("resultList");
                }
                if(temp == null || temp.length() == 0) {
                    showMsgDialog(getResources().getString(R.string.search_null));
                    return;
                }
                mDataArray = temp;
                if(mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }
}
