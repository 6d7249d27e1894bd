/*
 * Lists the stored scan history in a recycler view with swipe-to-delete, an empty-state text,
 * filtering and a detail screen. Views and the adapter are built in onCreateView and the items are
 * loaded in onViewCreated, so reloadHistory and filterHistory depend on that adapter existing.
 * Tapping a row opens ScanResultViewActivity with the scan's time as its id. When the detail
 * screen reports a change, the result handler refetches just that entry from the database. It also
 * supplies its screen title through provide and can fill the database with generated sample rows.
 */
package com.valvanix.scandroid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.DividerItemDecoration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvanix.dac_core.common.callback.ContextStringProvider;
import com.valvanix.dac_core.log.Logger;
import com.valvanix.dac_core.ui_v4.widgets.EmptyRecyclerView;
import com.valvanix.dac_core.ui_v4.widgets.SwipeDeleteHelper;
import com.valvanix.scandroid.SDApplication;
import com.valvanix.scandroid.data.ScanResultEntity;
import com.valvanix.scandroid.pro.R;
import com.valvanix.scandroid.ui.results.ScanResultAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryFragment extends Fragment implements View.OnClickListener , ContextStringProvider  {
    static final String TAG = HistoryFragment.class.getSimpleName();

    /**
     * List views and adapter are created in onCreateView and stay null before the view exists.
     */
    private EmptyRecyclerView  recyclerView;
    private ScanResultAdapter adapter;
    private TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView, bundle: " + savedInstanceState);
        // Inflate the layout for this fragment
        View v= inflater.inflate(R.layout.fragment_history2, container,false);

        recyclerView = v.findViewById(R.id.recycler_view);
        emptyView=v.findViewById(R.id.txtEmptyListInfo);

        // emptyView must be found first because setupRecyclerView hands it to the list as its
        // empty-state view.
        setupRecyclerView();

        return v;

    }

    /**
     * The adapter gets this fragment as its click listener, so row taps land in onClick;
     * swipe-to-delete is attached last, after the adapter is set.
     */
    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration divider=new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(divider);

        recyclerView.setEmptyView(emptyView);

        adapter=new ScanResultAdapter(getContext(),this);
        adapter.setDeleteEnabled(true);

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        SwipeDeleteHelper.attachSwipeToDelete(getContext(),recyclerView);

    }

    @Override
    public String provide(Context context) {
        return context.getString(R.string.history);
    }


    /**
     * Reloads all entries into the adapter; valid only after onCreateView has created the adapter.
     */
    public void reloadHistory(){

        adapter.reloadItems();
    }

    /**
     * Creates 1000 sample entries, saving each to the database as it goes, and adds them to the
     * adapter in one batch at the end. The text cycles through three shapes: item 0 is short with
     * a note, 1 is medium, 2 is multi-line, and 3 is short again. For example, item 4 becomes "4
     * medium text , ... text4".
     */
    public void addDevSampleData(){
        final int L=1000;
        Log.d(TAG,"DEV_addSomeData, L:"+L);
        List<ScanResultEntity> dummyItems=new ArrayList<>(L);

        long curTime=new Date().getTime();

        int type=0;
        for(int i=0;i<L;i++) {
            try {
                String text = String.valueOf(i);
                String comment=null;
                switch (type){

                    case 0:
                        text+=" small text";
                        comment="ZZZZZ"+i;
                        break;
                    case 1:
                        text+=" medium text , asdfsad asdsa sad asdsa sads sad asdsa dsad sad sad sadsa dsad sadsadsadsadsadsadsadsad text";
                        break;
                    case 2:
                        text+=" large text , sadsadsa \n asdasdsad  sadsakjdsahd \n asdhagdagdsadsjad";
                        break;
                    default:
                        break;
                }
                text+=String.valueOf(i);


                ScanResultEntity item = new ScanResultEntity(text,64, curTime);
                item.setNote(comment);

                dummyItems.add(item);
                // Timestamps start at the current time and rise by 1 ms per item, keeping each one
                // distinct, since the time also serves as the entry's id in onClick and
                // onActivityResult.
                curTime+=1;
                type++;
                if(type==3)
                    type=0;

                SDApplication.getInstance().getDatabase().createOrUpdate(item);
            }catch (Exception ex){
                Log.e(TAG,"Error: "+ex.getMessage(),ex);
                break;
            }
        }

        adapter.addItems(dummyItems);
    }

    /**
     * Delegates filtering to the adapter; the activity calls it on each search keystroke.
     */
    public void filterHistory(String query) {adapter.setFilter(query);}

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG,"onStart");
    }

    @Override
    public void onStop() {
        Log.d(TAG,"onStop");
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 matches the request code in onClick.
        if(requestCode==100 && resultCode==Activity.RESULT_OK && data!=null){
            boolean isModelChanged=data.getBooleanExtra("is_entity_changed",false);
            Log.d(TAG,"isModelChanged: "+isModelChanged);

            if(isModelChanged){
                long pos=data.getLongExtra("sc_id",0);
                if(pos>0){
                    try {
                        Log.d(TAG, "model changed for id: " + pos);
                        // t1, t_q and t_u time the database fetch and the adapter update for the
                        // log line below.
                        long t1=new Date().getTime();
                        ScanResultEntity newItem = SDApplication.getInstance().getDatabase().getByTime(pos);
                        long t_q=new Date().getTime();
                        adapter.updateItem(newItem);
                        long t_u=new Date().getTime();
                        Log.d(TAG,"get: "+(t_q-t1)+"ms, update: "+(t_u-t_q)+"ms");
                    }catch (Exception ex){
                        Logger.warn(TAG,"Error while updateing result: "+ex.getMessage(),ex);
                    }
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG,"onViewCreated, bundle: "+savedInstanceState);
        // Loads the list once the view exists, both on first display and after recreation.
        reloadHistory();
    }

    @Override
    public void onClick(View v) {
        // Maps the tapped row view to its adapter position; when getItem returns null, nothing
        // opens and a warning is logged.
        int pos=recyclerView.getChildAdapterPosition(v);
        ScanResultEntity item=(ScanResultEntity) adapter.getItem(pos);
        if(item!=null){
            Intent it=new Intent(getContext(),ScanResultViewActivity.class);
            // The scan's time is sent as its id and comes back under the same key in
            // onActivityResult.
            it.putExtra("sc_id",item.getTime());

            startActivityForResult(it,100);
        }else{
            Logger.warn(TAG,"Empty scanResult, pos: "+pos);
        }
    }



    @Override
    public void onResume() {
        Log.d(TAG,"onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG,"onPause");
        super.onPause();
    }
}
