package core.sdk.base;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.liulishuo.okdownload.OkDownloadProvider;

public class MyApplication extends Application {

	public static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		// Fresco's Java modules only: its native ones are not shipped.
		ImagePipelineConfig.Builder config = ImagePipelineConfig.newBuilder(this)
				.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY);
		config.experiment().setNativeCodeDisabled(true);
		Fresco.initialize(this, config.build(), null, false);
		// What OkDownload's own provider does; its manifest is not merged here.
		OkDownloadProvider.context = this;
	}
}
