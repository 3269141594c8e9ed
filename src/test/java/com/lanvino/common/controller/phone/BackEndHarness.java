package com.lanvino.common.controller.phone;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.commlog.db.CallLogDBHelper;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.tapi.TAPI;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAccountApi;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the back end as BackEndStartTest does (Wi-Fi up, BriaVoipService created), stops it as the app does when
 * it quits, and logs accounts in behind the licence check. The app ends its process after the back end stops; the
 * tests share one process, so stop also drops the SIP stack, call log and phone call state (TAPI) singletons, as a new
 * process starts without them.
 */
public final class BackEndHarness {

    public static final String DOMAIN = "example.test";

    private BackEndHarness() {
    }

    public static BriaVoipService start() {
        stop(BriaVoipService.get());
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        BriaVoipService service = Robolectric.buildService(BriaVoipService.class).create().get();
        settle(); // the start's background work is done: a late answer of its billing query would undo a test's purchase
        return service;
    }

    public static void stop(BriaVoipService service) {
        if (service == null) {
            return;
        }
        if (service.getServiceState() != BriaVoipService.EServiceState.GETTING_KILLED) {
            service.killService();
            idle();
        }
        try {
            Field instance = SipStackManager.class.getDeclaredField("instance");
            Constructor<SipStackManager> constructor = SipStackManager.class.getDeclaredConstructor();
            instance.setAccessible(true);
            constructor.setAccessible(true);
            instance.set(null, constructor.newInstance());
            Field callLog = CallLogDBHelper.class.getDeclaredField("sInstance");
            callLog.setAccessible(true);
            callLog.set(null, null);
            Field tapi = TAPI.class.getDeclaredField("sInstance");
            tapi.setAccessible(true);
            tapi.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static EAccountResult create(String user) {
        AccTemplate template = new AccTemplate(Controllers.get().settings.getGenericTemplate(EAccountType.Sip));
        template.set(EAccSetting.AccountName, user);
        template.set(EAccSetting.UserName, user);
        template.set(EAccSetting.Password, "secret");
        template.set(EAccSetting.Domain, DOMAIN);
        return Controllers.get().accounts.createAccount(template);
    }

    /** Logs the account in as AccountsCtrl.enableAccount does once the licence check passes. */
    public static Account login(Account account) {
        account.enable();
        SipStackManager.getInstance().getRegistrationManager().loginAccount(account);
        idle();
        return account;
    }

    public static Account createAndLogin(String user) {
        IAccountsCtrlActions accounts = Controllers.get().accounts;
        EAccountResult result = create(user);
        assertEquals(EAccountResult.Success, result);
        Account account = accounts.getAccount((String) result.getResultDetails());
        assertEquals(EAccountResult.LicenseCheckFailed, accounts.enableAccount(account));
        return login(account);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the call manager's feature queue hands work over from its own thread. */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.call() && System.nanoTime() < end) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /**
     * Runs the main looper until the condition holds while the app's background tasks (AsyncTask's, the letter index's
     * SectionIndexerThread) and the looper are quiet, for more than ten polls in a row.
     */
    public static void settle(Callable<Boolean> condition) throws Exception {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quietPolls = {0};
        until(() -> {
            boolean quiet = condition.call() && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle()
                    && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("SectionIndexerThread"));
            quietPolls[0] = quiet ? quietPolls[0] + 1 : 0;
            return quietPolls[0] > 10;
        });
    }

    /** Runs the main looper until the app's background tasks and the looper are quiet. */
    public static void settle() {
        try {
            settle(() -> true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A SIP phone elsewhere on the network, registered on the SDK stand-in beside the app's accounts; it rings when called. */
    public static final class FarEnd extends SipConversationHandler.SipConversationHandlerAdapter {
        private static final int INCOMING = 1200;

        public final SipAccount account;
        public SipConversation call;
        public int state;
        public int endCode;
        public boolean ended;
        public boolean remoteHold;

        public FarEnd(String user) {
            com.rendator.sdk.pb.Account.AccountSettings s = new com.rendator.sdk.pb.Account.AccountSettings();
            s.getNano().username = user;
            s.getNano().domain = DOMAIN;
            account = SipAccountApi.get(PhoneHolder.get()).newAccount(s);
            SipConversationApi.get(account).addHandler(this);
            account.enable();
            idle();
        }

        public void call(String address) {
            call = SipConversationApi.get(account).newConversation();
            call.addParticipant(address);
            call.start();
        }

        @Override
        public void onNewConversationEvent(SipConversation c, Conversation.ConversationEvents.NewConversationEvent e) {
            call = c;
            ended = false;
            if (e.getConversationType() == INCOMING) {
                c.sendRingingResponse();
            }
        }

        @Override
        public void onConversationStateChangedEvent(SipConversation c, Conversation.ConversationEvents.ConversationStateChangedEvent e) {
            state = e.getConversationState();
        }

        @Override
        public void onConversationMediaChangedEvent(SipConversation c, Conversation.ConversationEvents.ConversationMediaChangedEvent e) {
            remoteHold = e.getRemoteHold();
        }

        @Override
        public void onConversationEndedEvent(SipConversation c, Conversation.ConversationEvents.ConversationEndedEvent e) {
            ended = true;
            endCode = e.getSipResponseCode();
        }
    }
}
