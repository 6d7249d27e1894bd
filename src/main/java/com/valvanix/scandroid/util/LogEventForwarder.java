/*
 * Forwards log entries of level WARN or higher to Crashlytics, passing level, tag and message
 * unchanged.
 */
package com.valvanix.scandroid.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.valvanix.dac_core.log.core.LogEntity;
import com.valvanix.dac_core.log.core.LogInterceptor;

/**
 * 로그 정보를 이벤트로 전달하는 인터셉터
 *
 */
public class LogEventForwarder implements LogInterceptor {

    @Override
    public void intercept(LogEntity logEntity){
        // only warnings and above are forwarded
        if(logEntity.level >= Log.WARN){
            Crashlytics instance = Crashlytics.getInstance();
            // Entries are dropped when Crashlytics.getInstance() returns null.
            if(instance != null){
                instance.core.log(logEntity.level, logEntity.tag, logEntity.message);
            }
        }
    }

}
