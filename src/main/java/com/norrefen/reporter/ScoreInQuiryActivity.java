/*
 * Collects a name, an ID card number and an exam year, checks them, and asks DataLoader to run a
 * score lookup whose answer comes back through taskFinished. The year label starts at the current
 * year and can be changed from a drop-down popup of years, which is built on first open and then
 * reused. A progress dialog covers the time between the request and taskFinished. When the answer
 * holds a non-empty resultList, only its first entry is passed as a JSON string to
 * ScoreInQuiryResultActivity, with the title and the chosen year; any other outcome shows a toast.
 */
package com.norrefen.reporter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.model.DataLoader;
import com.model.TaskType;
import com.util.ContentAdapter;
import com.util.IdcardUtils;
import com.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoreInQuiryActivity extends BaseActivity {

    /**
     * Gives only the four-digit year, used both as the default label text and, parsed to an int,
     * as the newest entry of the year list.
     */
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat format = new SimpleDateFormat("yyyy");
    
    View mPopView;
    
    PopupWindow mPopupWindow;
    
    ArrayList<String> mDateList;
    
    ListView mListView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scoreinquiry);
        setTitleText(getIntent().getStringExtra("title"));
        String year = format.format(new Date());
        ((TextView)findViewById(R.id.textview_year)).setText(year);
        int currentYear = Integer.parseInt(year);
        mDateList = new ArrayList<String>();
        // The loop stops before 2003, so the list runs newest first down to 2004; for a current
        // year of 2024 it holds 21 entries.
        for(int i = currentYear; i > 2003; i --) {
            mDateList.add(i+"");
        }
    }

    public void onBtnLeftClick(View v) {
        finish();
    }
    
    public void onClickView(View view) {
        switch(view.getId()) {
            case R.id.textview_query:
                String name = ((EditText)findViewById(R.id.edittext_name)).getText().toString();
                // Removing spaces makes a field of only spaces count as empty; each failed check
                // breaks out after one toast, so later checks and the request are skipped.
                if(name == null || name.replaceAll(" ", "").length() == 0) {
                    Toast.makeText(this, getResources().getString(R.string.query_notify_name), Toast.LENGTH_SHORT).show();
                    break;
                }
                String idCard = ((EditText)findViewById(R.id.edittext_cardnum)).getText().toString();
                if(idCard == null || idCard.replaceAll(" ", "").length() == 0) {
                    Toast.makeText(this, getResources().getString(R.string.query_notify_idcard), Toast.LENGTH_SHORT).show();
                    break;
                }
                // A non-blank number is still rejected when IdcardUtils.isIdcardMatches returns
                // false.
                if(!IdcardUtils.isIdcardMatches(idCard)) {
                    Toast.makeText(this, getResources().getString(R.string.query_notify_idcard_valid), Toast.LENGTH_SHORT).show();
                    break;
                }
                // The dialog is shown before the request, and taskFinished removes it on every
                // outcome.
                showDialogCustom();
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("name", name);
                params.put("idCard", idCard);
                // The year is read back from the label, so it is whatever the popup last set or
                // else the current year; the key spelling is what the task receives.
                params.put("exameYear", ((TextView)findViewById(R.id.textview_year)).getText().toString());
                DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_FindEditorScore, params, this);
                break;
            case R.id.group_year:
                // The arrow points up while the popup is open, and the popup's dismiss listener
                // sets it back down.
                findViewById(R.id.arrow_year).setBackgroundResource(R.drawable.ico_up);
                showPopupView(view);
                break;
        }
    }

    /**
     * The first call builds the popup view, adapter, item listener and window and keeps them in
     * fields; later calls only show that same window, so its width stays the one computed from the
     * anchor on the first call.
     */
    private void showPopupView(View view) {
        if(mPopView == null) {
            mPopView = ViewGroup.inflate(this, R.layout.view_popup_year, null);
            mListView = (ListView)mPopView.findViewById(R.id.listview);
            mListView.setAdapter(new ContentAdapter() {
                
                @Override
                public int getCount() {
                    return mDateList.size();
                }
                
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if(convertView == null) {
                        convertView = ViewGroup.inflate(ScoreInQuiryActivity.this, R.layout.listcell_popup_year, null);
                        convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dipToPixels(ScoreInQuiryActivity.this, 40)));
                    }
                    // Guards the row binding so an empty year list leaves the row text as
                    // inflated.
                    if(mDateList != null && mDateList.size() > 0) {
                        ((TextView)convertView.findViewById(R.id.textview)).setText(mDateList.get(position));
                    }
                    return convertView;
                }
            });
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    ((TextView)findViewById(R.id.textview_year)).setText(mDateList.get(position));
                    // Picking a year writes it into the label, and dismissing then runs onDismiss,
                    // which resets the arrow.
                    if(mPopupWindow != null)
                        mPopupWindow.dismiss();
                }
            });
            // The width is the anchor view's width minus the pixel value Utils.dipToPixels returns
            // for 25, and the height wraps the list.
            mPopupWindow = new PopupWindow(mPopView, view.getWidth() - Utils.dipToPixels(this, 25), ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);
            // With a background drawable set, together with focusable and outside-touchable, a
            // touch outside the popup or the back key closes it.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                
                @Override
                public void onDismiss() {
                    findViewById(R.id.arrow_year).setBackgroundResource(R.drawable.ico_down);
                }
            });
        }
        // The popup drops down directly below the tapped group, and update applies the window
        // attributes set above.
        mPopupWindow.showAsDropDown(view, 0, 0);
        mPopupWindow.update();
    }
    
    /**
     * A null result or an Error each end the method after a toast. For the score task, a toast is
     * also shown unless the result is a JSONObject whose resultList is present and non-empty.
     */
    @Override
    public void taskFinished(TaskType type, Object result) {
        super.taskFinished(type, result);
        removeDialogCustom();
        if(result == null) {
            Toast.makeText(this, getResources().getString(R.string.scoreinquiry_null), Toast.LENGTH_SHORT).show();
            return;
        }
        if(result instanceof Error) {
            Toast.makeText(this, ((Error)result).getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        switch (type) {
            case TaskOrMethod_FindEditorScore:
                if (result instanceof JSONObject && ((JSONObject) result).has("resultList")) {
                    JSONArray arr = ((JSONObject) result).optJSONArray("resultList");
                    if (arr != null && arr.length() > 0) {
                        Intent intent = new Intent(this, ScoreInQuiryResultActivity.class);
                        intent.putExtra("title", getIntent().getStringExtra("title"));
                        intent.putExtra("year", ((TextView)findViewById(R.id.textview_year)).getText().toString());
                        // Only the first record is forwarded, as a string that the result screen
                        // parses again.
                        intent.putExtra("result", arr.optJSONObject(0).toString());
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.scoreinquiry_null),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.scoreinquiry_null),
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
