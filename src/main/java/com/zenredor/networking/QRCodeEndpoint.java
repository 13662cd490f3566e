/*
 * Exchanges a numeric dhcpId for a scan id and a container id through one lazily created instance.
 * The outcome is reported only as events: QRCodeScanIdReturnedEvent on success, or
 * ApiCallFailedEvent tagged TAG_GET_QR_CODE_SCAN_ID_REQUEST otherwise.
 */
package com.zenredor.networking;

import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.QRCodeScanIdReturnedEvent;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.newlogin.BodyResponseQRCodeScanId;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QRCodeEndpoint {

    public static final String TAG_GET_QR_CODE_SCAN_ID_REQUEST     = "TAG_GET_QR_CODE_SCAN_ID_REQUEST";

    private static QRCodeEndpoint instance;

    private QRCodeEndpoint() {}

    /**
     * Creates the instance on the first call and returns the same one afterwards; the instance
     * holds no state of its own.
     */
    public static QRCodeEndpoint getInstance() {
        if (instance == null) {
            instance = new QRCodeEndpoint();
        }
        return instance;
    }

    public void getQRCodeScanId(long dhcpId) {
        Call<BaseModel<BodyResponseQRCodeScanId>> call = RetrofitApi.getInstance().getApiInterface().getQRCodeScanId(dhcpId);
        call.enqueue(new Callback<BaseModel<BodyResponseQRCodeScanId>>() {

            @Override
            public void onResponse(Call<BaseModel<BodyResponseQRCodeScanId>> call, Response<BaseModel<BodyResponseQRCodeScanId>> response) {
                // Only status 200 counts. A 201 or 204 is accepted by isSuccessful(), but it takes
                // this first branch and fails, as does a 200 whose body has null data.
                if  (response.code() != 200)
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_QR_CODE_SCAN_ID_REQUEST));
                else if (response.isSuccessful() && response.body().data != null)
                    EventBus.getDefault().post(new QRCodeScanIdReturnedEvent(response.body().data.getScanId(), response.body().data.getContainerId()));
                else
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_QR_CODE_SCAN_ID_REQUEST));
            }

            @Override
            public void onFailure(Call<BaseModel<BodyResponseQRCodeScanId>> call, Throwable t) {
                // Transport failures post the event without printing a stack trace.
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_QR_CODE_SCAN_ID_REQUEST));
            }
        });
    }
}
