/*
 * Gift page view whose initData is empty, so it adds no content or listeners.
 */
package it.cloud.dami.viewpage.homevp.videolive;

import android.content.Context;

import it.cloud.dami.base.GiftBaseView;

public class Giftpg extends GiftBaseView {
	

	public Giftpg(Context context) {
		super(context);
	}

	@Override
	public void initData() {
		
		
		
	}
	

}
