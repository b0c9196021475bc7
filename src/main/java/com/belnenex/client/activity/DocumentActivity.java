/*
 * Lists documents from the MediaManager singleton and, after a confirmation step, uploads the
 * tapped one to the connected device. initData registers this activity as the document callback
 * and requests the list; the list arrives in onDocumentList, which builds the adapter and hides
 * the loading dialog. A tap checks the connection and runs startConfirmRequest, then passes the
 * item's file to UploadDialog, which was given this activity's executor. On a successful upload,
 * ControlActivity opens on the touch panel.
 */
package com.belnenex.client.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IDevice;
import com.belnenex.client.Consts;
import com.belnenex.client.CustomApplication;
import com.belnenex.client.R;
import com.belnenex.client.adapter.DocumentAdapter;
import com.belnenex.client.bean.DocumentItem;
import com.belnenex.client.callback.OnItemClickListener;
import com.belnenex.client.dialog.UploadDialog;
import com.belnenex.client.engine.ConfirmHelper;
import com.belnenex.client.model.MediaManager;
import com.belnenex.client.util.DialogFactory;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 文档
public class DocumentActivity extends BaseActivity implements OnItemClickListener, MediaManager.DocumentCallback {

    /**
     * Shown from onCreate and cancelled once the document list arrives.
     */
    private ProgressDialog mLoadingDialog;
    private UploadDialog mUploadDialog;
    private ExecutorService mExecutorService;
    private IDevice mDeviceManager;

    private RecyclerView rvDocument;
    private DocumentAdapter mDocumentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mLoadingDialog is only assigned in initData, so this call needs initData to have already
        // run inside super.onCreate.
        mLoadingDialog.show();
    }

    @Override
    protected int getContent() {
        return R.layout.activity_document;
    }

    @Override
    protected void findView() {
        rvDocument = (RecyclerView) findViewById(R.id.rv_document);
        findViewById(R.id.iv_document_back).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        MediaManager mediaManager = MediaManager.getSingleton();
        // Registered before the list is requested, so the result can be delivered here; it is
        // cleared again in onDestroy.
        mediaManager.setDocumentCallback(this);
        mediaManager.listDocuments(this);

        mLoadingDialog = DialogFactory.getLoadingDialog(this);
        mExecutorService = Executors.newSingleThreadExecutor();
        mDeviceManager = BelneNexAPI.init(this).device();

        mUploadDialog = new UploadDialog(this, mExecutorService);
        mUploadDialog.setCallback(new UploadDialog.Callback() {
            @Override
            public void onUploadSuccess() {
                Intent intent = new Intent(DocumentActivity.this, ControlActivity.class);
                // Opens the control screen on the touch panel.
                intent.putExtra(Consts.EXTRA_SELECT_MODE, ModeActivity.MODE_TOUCH);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the callback registered in initData, since the MediaManager singleton outlives
        // this activity.
        MediaManager.getSingleton().setDocumentCallback(null);
        mExecutorService.shutdown();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_document_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(final RecyclerView.Adapter adapter, final int position) {
        // Without a connected device, only a toast is shown and no confirmation is requested.
        if (!mDeviceManager.isDeviceConnect()) {
            CustomApplication.toast(R.string.device_not_connected);
        } else {
            startConfirmRequest(ConfirmHelper.Type.DOCUMENT, new ConfirmHelper.Callback() {
                @Override
                public void onSuccess() {
                    // The identity check ignores clicks coming from any other adapter, and a null
                    // item at the position uploads nothing.
                    if (adapter == mDocumentAdapter) {
                        DocumentItem item = mDocumentAdapter.getDocumentItem(position);
                        if (item != null) {
                            mUploadDialog.startUpload(item.getFile());
                        }
                    }
                }
            });
        }
    }

    // 文档列表提交事件
    @Override
    public void onDocumentList(List<DocumentItem> documentList) {
        // A new adapter is built for each delivered list, replacing the previous one, so the
        // identity check in onItemClick follows the latest list.
        mDocumentAdapter = new DocumentAdapter(this, documentList);
        mDocumentAdapter.setOnItemClickListener(this);
        rvDocument.setLayoutManager(new LinearLayoutManager(this));
        rvDocument.setAdapter(mDocumentAdapter);
        mLoadingDialog.cancel();
    }
}
