/*
 * Base for the singleton API managers: start launches a subclass's createTask with no listener,
 * and static helpers refresh or clear a fixed set of managers. refreshAll compares the active
 * account's centre, local and role ids with the ones it last saw, clears every manager first when
 * any of them differs, and then restarts each one.
 */
package com.fenvaza.mallcomm.api.managers;

import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.model.UserAccount;
import com.fenvaza.mallcomm.result.ResultListener;
import com.fenvaza.mallcomm.result.ResultTask;
import com.fenvaza.mallcomm.share.ShareManager;

public abstract class ManagerBase {

    // region Public Static Members

    /**
     * Refresh all other relevant managers.
     */
    public static void refreshAll() {
        UserAccount account = ProfileHelper.getInstance().getActiveAccount();
        // The stored ids start at 0, so the first call clears the managers only if the account has
        // a non-zero id; for example, a first account with centreId 5 triggers resetAll.
        if (sCachedCentreId != account.centreId ||
            sCachedLocalId != account.localId ||
            sCachedRoleId != account.roleId) {

            resetAll();
        }

        // Stored after the comparison so the next call compares against this account.
        sCachedCentreId = account.centreId;
        sCachedLocalId = account.localId;
        sCachedRoleId = account.roleId;

        // Each manager is started in its own try, so one failure is reported and the rest still
        // run.
        try {
            CategoryManager.getInstance().start();
        }
        catch (Exception e) {
            MallcommApplication.reportException(e);
        }

        try {
            ShareManager.refresh();
        }
        catch (Exception e) {
            MallcommApplication.reportException(e);
        }

        try {
            MoreMenuManager.getInstance().start();
        }
        catch (Exception e) {
            MallcommApplication.reportException(e);
        }

        try {
            NotificationsManager.getInstance().start();
        }
        catch (Exception e) {
            MallcommApplication.reportException(e);
        }
    }

    /**
     * Reset/clear all other relevant managers.
     */
    public static void resetAll() {
        CategoryManager.getInstance().clear();
        MoreMenuManager.getInstance().clear();
        // Cleared here, but refreshAll does not restart it.
        BottomBarViewManager.getInstance().reset();
        NotificationsManager.getInstance().reset();
        ShareManager.reset();
    }

    // endregion Public Static Members


    // region Protected Static Members

    private static int sCachedCentreId = 0;
    private static int sCachedLocalId = 0;
    private static int sCachedRoleId = 0;

    // endregion Protected Static Members


    // region Constructor

    ManagerBase() {
        // prevent external instantiation
    }

    // endregion Constructor


    // region Public Interface

    public ResultTask start() {
        // Starts the subclass's task with a null listener.
        return createTask(null);
    }

    public abstract ResultTask createTask(ResultListener listener);

    // endregion Public Interface

}
