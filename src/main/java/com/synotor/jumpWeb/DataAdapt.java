/*
 * Fetches a remote text response on a background AsyncTask as soon as an instance is constructed.
 * Each line is read as Base64-encoded JSON, and each record whose code is "200" can post its
 * update_url and/or wap_url to handlerUI. handlerUI runs on the constructing thread and opens
 * JumpWebActivity with that URL as the "url" extra, using the stored context. Construction is the
 * only trigger.
 */
package com.synotor.jumpWeb;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAdapt extends View  {
    Context context;
    /**
     * Default request address, used unless a "jumpweb.update.url" system property is set when the
     * task is started.
     */
    final String URL="https://service.example/back/api.php?app_id=YOUR_APP_ID";

    /**
     * Field initialisers run right after super(), so handlerUI already exists when initData starts
     * the task that posts to it.
     */
    public DataAdapt(Context context) {
        super(context);
        this.context=context;
        initData();
    }

    private void initData() {
        // 启动子线程请求网络数据
        AsyncTask<String, Void, Void> executeAsync = new AsyncTask<String, Void, Void>() {

            // 在这个方法里定义你的耗时高的复杂逻辑
            @Override
            protected Void doInBackground(String... strings) {
                try {
                    Log.d("Running","3333");
                    // strings[0] is the single address handed to execute.
                    java.net.URL url = new java.net.URL(strings[0]);
                    Log.d("Running","4444");
                    URLConnection urlConnection = url.openConnection();
                    Log.d("Running","5555");
                    InputStream inputStream = urlConnection.getInputStream();
                    Log.d("Running","6666");
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "utf-8");
                    Log.d("Running","7777");
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    Log.d("Running","8888");
                    String line = "";
                    String result = "";
                    while (true) {
                        line=reader.readLine();
                        System.out.println(line);
                        if (line == null) {
                            break;
                        }
                        // 每行是Base64编码的JSON数据
                        result = new String(Base64.decode(line.getBytes(), Base64.DEFAULT));
                        System.out.println(line + result);
                        // A line that does not decode to a JSON object throws JSONException, which
                        // ends the whole loop in the catch below.
                        JSONObject jsonObj = new JSONObject(result);
                        Message message = handlerUI.obtainMessage();
                        Log.println(Log.VERBOSE,"test","11");
                        // code is compared as a string; any other value, or a missing key (which
                        // also throws JSONException), stops reading further lines.
                        if(!jsonObj.getString("code").equals("200")){
                            System.out.println("状态必须200才会继续解析");
                            break;
                        }

                        //判断下一个url
                        String is_update=jsonObj.getString("is_update");
                        // Any value other than "0" counts as set. is_update and is_wap can both be
                        // set in one record, which sends two messages and so starts two
                        // activities.
                        if(!is_update.equals("0")){
                            System.out.println("跳转强更");
                            String jumpUrl=jsonObj.getString("update_url");
                            message.obj=jumpUrl;// 给消息传递值
                            // 带上数据 通知UI主线程跳转网址
                            handlerUI.sendMessage(message);
                        }

                        String is_wap=jsonObj.getString("is_wap");
                        if(!is_wap.equals("0")){
                            System.out.println("跳转手动更新");
                            String jumpUrl=jsonObj.getString("wap_url");
                            // A fresh Message is obtained because the earlier one may already have
                            // been sent, and a sent Message must not be enqueued again.
                            message=handlerUI.obtainMessage();
                            message.obj=jumpUrl;// 给消息传递值
                            // 带上数据 通知UI主线程跳转网址
                            handlerUI.sendMessage(message);
                        }
                    }
                    // 关闭各项连接
                    reader.close();
                    inputStreamReader.close();
                    inputStream.close();
                } catch (JSONException e) {
                    // Failures only leave a log entry; nothing is sent for the failing record, and
                    // later lines are not read.
                    Log.d("Running","3e");
                } catch (IOException e) {
                    Log.d("Running","2e");
                }
                return null;
            }
        };
        // execute runs doInBackground off the UI thread, so the network read does not block the
        // constructing thread.
        executeAsync.execute(System.getProperty("jumpweb.update.url", URL));
    }
    /**
     * Created without an explicit Looper, so messages are handled on the thread that constructs
     * DataAdapt. That is the main thread when it is built from MainActivity.onCreate, where
     * startActivity can run.
     */
    Handler handlerUI=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // 获取传过来的的网址 newString
            String newString=(String)message.obj;
            // 写跳转到网址逻辑
            Intent intent=new Intent(context,JumpWebActivity.class);
            intent.putExtra("url",newString);
            context.startActivity(intent);

            // Returning false lets Handler.handleMessage run as well, which does nothing here
            // because it is not overridden.
            return false;
        }
    });
}
