/*
 * Default listener that samples requests by a configurable percentage, adds nothing in the Ext
 * hooks and logs only RequestTrace events through logMe.
 */
package com.netflix.niws.client.log;

import com.netflix.logging.annotations.Annotatable;
import com.netflix.niws.client.IClientResponse;
import com.netflix.niws.client.RestClient;
import com.netflix.niws.client.RestClient.SpecializedFloatProperty;
import com.netflix.niws.client.RestClient.Verb;
import com.netflix.tracing.RequestTrace;

import java.util.Map;
import java.util.Random;

public class BaseNIWSEventListener extends AbstractNIWSEventListener {
    private Random randomNumGenerator = new Random();


    private SpecializedFloatProperty percentageLoggedProperty;

    /**
     * Requires setPercentageLoggedProperty to have been called first; the property is read live on
     * each call.
     */
    public float getPercentageLogged(){
        return percentageLoggedProperty.get();
    }

    public void setPercentageLoggedProperty(SpecializedFloatProperty percentageLoggedProperty){
        this.percentageLoggedProperty = percentageLoggedProperty;
    }

    /**
     * Uses a 0–100 scale. With 25, nextFloat()*100 lies in [0,100) and falls below 25 about one
     * time in four. An unset property, or a value of 0 or less, gives false; 100 or more always
     * gives true.
     */
    @Override
    public boolean shouldEnableLoggingForRequest() {
        if(percentageLoggedProperty != null){
            float samplePercent = percentageLoggedProperty.get();
            return  samplePercent > 0.f && randomNumGenerator.nextFloat()*100.f < samplePercent;
        }
        return false;
    }

    @Override
    public void postResponseExt(RestClient client, Verb verb, String url, Map<String, Object> extraLoggingData,
            Annotatable requestTrace, IClientResponse nfHttpResponse) {
        // do nothing
    }

    @Override
    public void preRequestExt(RestClient client, Verb verb, String url, Map<String, Object> extraLoggingData,
            Annotatable requestTrace, Object requestEntity) {
        // do nothing
    }

    /**
     * Other Annotatable types are ignored.
     */
    @Override
    public void log(Annotatable requestTrace) {
        if( requestTrace instanceof RequestTrace){
             RequestTrace nLogEvent = (RequestTrace)requestTrace;
             nLogEvent.logMe();
        }
    }
}
