/*
 * Declares the operations a controller offers for BroadWorks user services. It has boolean queries
 * for whether each service is supported. For call forwarding (always, busy, no answer),
 * do-not-disturb, simultaneous ring, Anywhere and remote office, it has a load method, a setter
 * taking the whole settings object, and a getter. Load and set methods, the Anywhere location
 * create/delete and the enterprise call declare BroadWorksException, while getters and support
 * queries declare none.
 */
package com.lanvino.common.controller.settings.bw;

import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

public interface IBWServiceMgtCtrlActions {
    /*
	 * Service supported 
	 */
    boolean isServiceSupported(String serviceName);
	/**
	 * These per-service queries take no argument, unlike isServiceSupported, which takes the
	 * service name as a string.
	 */
	boolean isCallForwardingAlwaysSupported();
	boolean isCallForwardingBusySupported();
	boolean isCallForwardingNoAnswerSupported();
	boolean isDoNotDisturbSupported();
	boolean isSimultaneousRingPersonalSupported();
	boolean isRemoteOfficeSupported();
	boolean isBroadWorksAnywhereSupported();	
	boolean isBasicCallLogsSupported();
	boolean isEnhancedCallLogsSupported();
	boolean isEnterpriseCallTimePeriod();
    /**
     * Declares no BroadWorksException, unlike each individual load method below, so callers of the
     * bulk reload get no declared failure signal.
     */
    void reloadAllBroadWorksData();

    /*
     * Call Forwarding
     * */
	void loadCallForwardingAlways()throws BroadWorksException;
	/**
	 * The setter replaces the settings with the passed object as a whole, and the matching getter
	 * takes no argument and declares no exception.
	 */
	void setCallForwardingAlways(CallForwardingAlways alwaysCallForwarding) throws BroadWorksException;
    CallForwardingAlways getCallForwardingAlways();
	void loadCallForwardingBusy() throws BroadWorksException;
	void setCallForwardingBusy(CallForwardingBusy callForwardingBusySetting) throws BroadWorksException;
    CallForwardingBusy getCallForwardingBusy();
	void loadCallForwardingNoAnswer() throws BroadWorksException;
    CallForwardingNoAnswer getCallForwardingNoAnswer();
	void setCallForwardingNoAnswer(CallForwardingNoAnswer noAnsAction) throws BroadWorksException;
	/*
	 * DND
	 */
	void loadDoNotDisturb() throws BroadWorksException;
	void setDoNotDisturb(DoNotDisturb doNotDisturb) throws BroadWorksException;
    DoNotDisturb getDoNotDisturb();
    /*
     * Simultaneous Ring
     */
	void loadSimultaneousRingPersonal() throws BroadWorksException;
	void setSimultaneousRingPersonal(SimultaneousRingPersonal simRing) throws BroadWorksException;
    SimultaneousRingPersonal getSimultaneousRingPersonal();

	/*
	 * BroadWorks Anywhere
	 */
	void loadBroadWorksAnywhere()  throws BroadWorksException;
	void setBroadWorksAnywhere(BroadWorksAnywhere anywhere) throws BroadWorksException;
	BroadWorksAnywhere getBroadWorksAnywhere();
	/**
	 * Anywhere locations are removed by number alone but created from a full location object,
	 * separately from setBroadWorksAnywhere.
	 */
	void deleteBWBroadWorksAnywhereLocation(String number) throws BroadWorksException;
	void createBWBroadWorksAnywhereLocation(BroadWorksAnywhereLocation loc) throws BroadWorksException;

	
	/*
	 * Remote Office
	 */
	void loadRemoteOffice()  throws BroadWorksException;
	void setRemoteOffice(RemoteOffice remoteOffice)  throws BroadWorksException;
	RemoteOffice getRemoteOffice();

    /*
    * Enterprise Call
    */
    void callEnterpriseNumber(String number) throws BroadWorksException;
}
