/*
 * Holds the five ids a magic-link response carries; fromJson fills them from lowercase keys and
 * isValid decides whether the link may be used.
 */
package com.fenvaza.mallcomm.MagicLinks;

import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;

import org.json.JSONObject;

public class MagicLinkParams
{
    public int profileId;
    public int localId;
    public int centreId;
    public int roleId;
    public int appId;

    /**
     * A null root returns an instance whose ids are all 0, which isValid rejects.
     */
    public static MagicLinkParams fromJson(JSONObject root)
    {
        MagicLinkParams magicLinkParams = new MagicLinkParams();
        if (root != null)
        {
            magicLinkParams.profileId = JsonHelper.getInt(root, "profileid");
            magicLinkParams.localId = JsonHelper.getInt(root, "localid");
            magicLinkParams.centreId = JsonHelper.getInt(root, "centreid");
            magicLinkParams.roleId = JsonHelper.getInt(root, "roleid");
            magicLinkParams.appId = JsonHelper.getInt(root, "appid");
        }

        return magicLinkParams;
    }

    /**
     * Example: profileid 5, localid 7, centreid 3 and roleid 2 pass the id checks, yet the link is
     * still rejected when appid differs from the R.integer.appid resource.
     */
    public boolean isValid()
    {
        return profileId > 0 &&
                localId > 0 &&
                centreId > 0 &&
                roleId > 0 &&
                appId == MallcommApplication.getIntegerResource(R.integer.appid);
    }
}
