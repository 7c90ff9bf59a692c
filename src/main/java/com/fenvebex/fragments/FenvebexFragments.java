/*
 * Builds a new screen fragment from its name. The caller gets the result as a plain Fragment and
 * must handle null. Each name is compared in turn against a fixed set of strings, and the first
 * exact, case-sensitive match picks the class. Unknown names and constructor failures both return
 * null. The shared map is handed to only a few constructors (Goodies, Chat, RadioPlayer,
 * GalleryWebViewer, MessageLikes, PublicWallComments, ProfilePostings); every other screen ignores
 * it.
 */
package com.fenvebex.fragments;

import android.support.v4.app.Fragment;

import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;

import java.util.HashMap;

public class FenvebexFragments {
	
	/**
	 * The data map may be null for screens that ignore it. The screens that take it receive the
	 * same map object, so changes one of them makes to it are visible to the caller.
	 */
	public static Fragment GetNewFragmentInstance(String fragmentName, HashMap<String, Object> data)
	{
		BaseFragment fragment = null;
		
		try
		{
			// A null fragmentName throws a NullPointerException on this first comparison. The
			// catch below handles it, so the method returns null instead of failing.
			if (fragmentName.equals("Goodies"))
				fragment = new Goodies(data);
			else if (fragmentName.equals("Visitors"))
				fragment = new Visitors();
			else if (fragmentName.equals("PublicWall"))
				fragment = new PublicWall();
			else if (fragmentName.equals("MyWall"))
				fragment = new MyWall();
			else if (fragmentName.equals("CommunityUsers"))
				fragment = new CommunityUsers();
			else if (fragmentName.equals("CommunityFilter"))
				fragment = new CommunityFilter();
			else if (fragmentName.equals("RankMe"))
				fragment = new RankMe();
			else if (fragmentName.equals("RankMeRanking"))
				fragment = new RankMeRanking();
			else if (fragmentName.equals("MatchMeResults"))
				fragment = new MatchMeResults();
			else if (fragmentName.equals("CommunityHighlights"))
				fragment = new CommunityHighlights();
			else if (fragmentName.equals("Events"))
				fragment = new Events();
			else if (fragmentName.equals("EventFilter"))
				fragment = new EventFilter();
			else if (fragmentName.equals("Locations"))
				fragment = new Locations();
			else if (fragmentName.equals("LocationFilter"))
				fragment = new LocationFilter();
			else if (fragmentName.equals("Galleries"))
				fragment = new Galleries();
			else if (fragmentName.equals("CreatePoi"))
				fragment = new CreatePoi();
			else if (fragmentName.equals("Radio"))
				fragment = new Radio();
			else if (fragmentName.equals("MyProfile"))
				fragment = new MyProfile();
			else if (fragmentName.equals("MyStatus"))
				fragment = new MyStatus();
			else if (fragmentName.equals("Chat"))
				fragment = new Chat(data);
			else if (fragmentName.equals("Blackout"))
				fragment = new Blackout();
			else if (fragmentName.equals("ProfileDeleted"))
				fragment = new ProfileDeleted();
			else if (fragmentName.equals("ProfileFollowers"))
				fragment = new ProfileFollowers();
			else if (fragmentName.equals("Radio"))
				fragment = new Radio();
			else if (fragmentName.equals("Debug"))
				fragment = new Debug();
			else if (fragmentName.equals("RadioPlayer"))
				fragment = new RadioPlayer(data);
			else if (fragmentName.equals("GalleryWebViewer"))
				fragment = new GalleryWebViewer(data);
			else if (fragmentName.equals("MyProfileInterests"))
				fragment = new MyProfileInterests();
			else if (fragmentName.equals("MyProfileSettings"))
				fragment = new MyProfileSettings();
			else if (fragmentName.equals("MyProfilePositions"))
				fragment = new MyProfilePositions();
			else if (fragmentName.equals("MyProfileAboutMe"))
				fragment = new MyProfileAboutMe();
			else if (fragmentName.equals("MyProfileAccess"))
				fragment = new MyProfileAccess();
			else if (fragmentName.equals("MyProfileAccount"))
				fragment = new MyProfileAccount();
			else if (fragmentName.equals("SystemSettings"))
				fragment = new SystemSettings();
			else if (fragmentName.equals("ContactsBlocked"))
				fragment = new ContactsBlocked();
			else if (fragmentName.equals("Help"))
				fragment = new Help();
			else if (fragmentName.equals("MyProfileImagesGrid"))
				fragment = new MyProfileImagesGrid();
			else if (fragmentName.equals("MessageLikes"))
				fragment = new MessageLikes(data);
			else if (fragmentName.equals("PublicWallComments"))
				fragment = new PublicWallComments(data);
			else if (fragmentName.equals("PublicWallChannels"))
				fragment = new Channels();
			else if (fragmentName.equals("Channels"))
				fragment = new Channels();
			else if (fragmentName.equals("ProfilePostings"))
				fragment = new ProfilePostings(data);
			else if (fragmentName.equals("ChatOverview"))
				fragment = new ChatOverview();
			else if (fragmentName.equals("Vouchers"))
				fragment = new Vouchers();
			else if (fragmentName.equals("Whitedummy"))
				fragment = new Whitedummy();
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("FenvebexFragments", ex);
			// The result is reset here, so a failed constructor can never return a partly chosen
			// value.
			fragment = null;
		}
		
		return fragment;
	}
}
