/*
 * Shows one score record from the JSON string extra "result", filling the name, sex, unit name,
 * score and certificate number labels, and takes the year from the "year" extra.
 */
package com.norrefen.reporter;

import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONObject;

public class ScoreInQuiryResultActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scoreinquiry_result);
        setTitleText(getIntent().getStringExtra("title"));
        JSONObject obj = null;
        // If the extra is missing or is not valid JSON, the exception is printed, obj stays null
        // and every label keeps its layout text.
        try {
            obj = new JSONObject(getIntent().getStringExtra("result"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // optString returns an empty string for absent keys, so a missing field shows as blank
        // rather than failing.
        if(obj != null) {
            ((TextView)findViewById(R.id.textview_result_name)).setText(obj.optString("name")); 
            ((TextView)findViewById(R.id.textview_result_sex)).setText(obj.optString("sex"));
            ((TextView)findViewById(R.id.textview_result_unitname)).setText(obj.optString("unitname"));
            ((TextView)findViewById(R.id.textview_result_score)).setText(obj.optString("examescore"));
            ((TextView)findViewById(R.id.textview_result_year)).setText(getIntent().getStringExtra("year"));
            ((TextView)findViewById(R.id.textview_result_card)).setText(obj.optString("certificateno"));
        }
    }

}
