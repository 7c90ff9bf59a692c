package com.fenvebex.jobs;

import android.view.View;
import android.widget.ListView;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.PublicWallListViewHolder;
import com.fenvebex.views.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZzTryTest extends Jobs {
	@Test
	public void t() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Server = Host.Server();
		MyId = SignUp("Mona");
		Send(null, "A post of mine to delete");
		Other("Anna", () -> Send(null, "Hello wall, a post of Anna"));
		Sw = (com.fenvebex.slider.SlidingWrapper) Host.Launch(com.fenvebex.activities.App.class);
		ListView l = (ListView) Shown().getView().findViewById(R.id.lst_messages);
		for (int i = 0; i < l.getChildCount(); i++) {
			View r = l.getChildAt(i);
			Object tag = r.getTag();
			System.out.println("ZZ row " + i + " " + r.getClass().getSimpleName() + " tag " + (tag == null ? null : tag.getClass().getSimpleName()) + (tag instanceof PublicWallListViewHolder && ((PublicWallListViewHolder) tag).Message != null ? " sender " + ((PublicWallListViewHolder) tag).Message.sender_id + " text " + ((PublicWallListViewHolder) tag).Message.textPayload : "") + " mine " + (Find(r, "A post of mine to delete") != null));
		}
		System.out.println("ZZ me " + MyId + " " + CommonBase.MyProfile.identifier);
	}
}
