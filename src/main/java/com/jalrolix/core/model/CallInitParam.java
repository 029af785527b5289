/*
 * Pure state: every property is a private field with a plain getter and setter. The only logic is
 * isValidRestartICE, which decides from four of the restart fields whether a restart timer may be
 * set up, and reset, which returns all 26 fields to null, zero or false. Nothing here is final, so
 * one instance can be refilled for each call after reset.
 */
package com.jalrolix.core.model;

import com.jalrolix.stringee.StringeeIceServer;

import org.jivesoftware.smack.packet.IQCall;

import java.util.LinkedList;

/**
 * Settings of the current call: who calls whom, the session, the kind of call, the ICE servers
 * and codecs from the server's init reply, and the restart-ICE timing (times in ms) that the
 * caller's call message carries. Kept across calls and cleared by reset().
 */
public class CallInitParam {
    /**
     * The partner, caller and callee numbers are set independently; nothing here derives
     * partnerNumber from the other two or checks that it matches one of them.
     */
    private String partnerNumber;
    private String numberCaller;
    private String numberCallee;
    private String callSession;
    /** 1 when this device places the call. */
    private int callType;
    /**
     * callOut, videoCall and callType are separate values with no check between them, so a caller
     * that changes one must set the others itself.
     */
    private boolean callOut;
    private boolean videoCall;

    /**
     * The setter stores the given list itself rather than a copy, so later changes made through
     * that reference are seen by getCurrentIceServers; it is null until set and after reset.
     */
    private LinkedList<StringeeIceServer> currentIceServers;
    /** The server's reply to the init-call request. */
    private IQCall callInitIQResult;
    /**
     * Codec names are kept as the given strings, with no parsing or default; null means none was
     * set.
     */
    private String codecAudio;
    private String codecVideo;
    /** 1 routes a call-out through the FS server. */
    private long fcallviafs;

    /**
     * Only enableRestartICE takes part in isValidRestartICE; startedRestartICE is just stored and
     * returned, and reset clears both to false.
     */
    private boolean enableRestartICE;
    private boolean startedRestartICE;
    /**
     * iceTimeout is an int while the other times are long. All of these are stored unchecked, so a
     * negative or zero value set here is returned as is.
     */
    private int iceTimeout;
    private long restartICEDelay;
    private long restartICEPeriod;
    private int restartICELoop;
    private long zeroBwEndCall;
    private long network2failedTime;
    private long timedis2recon;
    private long timeRestartBw;
    private long delayRestartOnFailed;
    /**
     * The three policy strings are stored and returned as given; reset sets them to null.
     */
    private String bundlePolicy;
    private String rtcpMuxPolicy;
    private String iceTransportsType;

    public String getPartnerNumber() { return partnerNumber; }
    public void setPartnerNumber(String partnerNumber) { this.partnerNumber = partnerNumber; }
    public String getNumberCaller() { return numberCaller; }
    public void setNumberCaller(String numberCaller) { this.numberCaller = numberCaller; }
    public String getNumberCallee() { return numberCallee; }
    public void setNumberCallee(String numberCallee) { this.numberCallee = numberCallee; }
    public String getCallSession() { return callSession; }
    public void setCallSession(String callSession) { this.callSession = callSession; }
    public int getCallType() { return callType; }
    public void setCallType(int callType) { this.callType = callType; }
    public boolean isCallOut() { return callOut; }
    public void setCallOut(boolean callOut) { this.callOut = callOut; }
    public boolean isVideoCall() { return videoCall; }
    public void setVideoCall(boolean videoCall) { this.videoCall = videoCall; }

    public LinkedList<StringeeIceServer> getCurrentIceServers() { return currentIceServers; }
    public void setCurrentIceServers(LinkedList<StringeeIceServer> currentIceServers) { this.currentIceServers = currentIceServers; }
    public String getCodecAudio() { return codecAudio; }
    public void setCodecAudio(String codecAudio) { this.codecAudio = codecAudio; }
    public String getCodecVideo() { return codecVideo; }
    public void setCodecVideo(String codecVideo) { this.codecVideo = codecVideo; }
    public long getFcallviafs() { return fcallviafs; }
    public void setFcallviafs(long fcallviafs) { this.fcallviafs = fcallviafs; }

    public boolean isEnableRestartICE() { return enableRestartICE; }
    public void setEnableRestartICE(boolean enableRestartICE) { this.enableRestartICE = enableRestartICE; }
    public boolean isStartedRestartICE() { return startedRestartICE; }
    public void setStartedRestartICE(boolean startedRestartICE) { this.startedRestartICE = startedRestartICE; }

    /**
     * Restart-ICE on failure can be scheduled: it is enabled and the timer gets a positive period
     * and loop count and a delay that is not negative.
     */
    public boolean isValidRestartICE() {
        // For example, enabled with period 2000, loop 3 and delay 0 gives true, since a delay of
        // exactly 0 passes. Period 0, loop 0, a delay of -1, or any state after reset gives false.
        return enableRestartICE && restartICEPeriod > 0 && restartICELoop > 0 && restartICEDelay >= 0;
    }

    public int getIceTimeout() { return iceTimeout; }
    public void setIceTimeout(int iceTimeout) { this.iceTimeout = iceTimeout; }
    public long getRestartICEDelay() { return restartICEDelay; }
    public void setRestartICEDelay(long restartICEDelay) { this.restartICEDelay = restartICEDelay; }
    public long getRestartICEPeriod() { return restartICEPeriod; }
    public void setRestartICEPeriod(long restartICEPeriod) { this.restartICEPeriod = restartICEPeriod; }
    public int getRestartICELoop() { return restartICELoop; }
    public void setRestartICELoop(int restartICELoop) { this.restartICELoop = restartICELoop; }
    public long getZeroBwEndCall() { return zeroBwEndCall; }
    public void setZeroBwEndCall(long zeroBwEndCall) { this.zeroBwEndCall = zeroBwEndCall; }
    public long getNetwork2failedTime() { return network2failedTime; }
    public void setNetwork2failedTime(long network2failedTime) { this.network2failedTime = network2failedTime; }
    public long getTimedis2recon() { return timedis2recon; }
    public void setTimedis2recon(long timedis2recon) { this.timedis2recon = timedis2recon; }
    public long getTimeRestartBw() { return timeRestartBw; }
    public void setTimeRestartBw(long timeRestartBw) { this.timeRestartBw = timeRestartBw; }
    public long getDelayRestartOnFailed() { return delayRestartOnFailed; }
    public void setDelayRestartOnFailed(long delayRestartOnFailed) { this.delayRestartOnFailed = delayRestartOnFailed; }
    public String getBundlePolicy() { return bundlePolicy; }
    public void setBundlePolicy(String bundlePolicy) { this.bundlePolicy = bundlePolicy; }
    public String getRtcpMuxPolicy() { return rtcpMuxPolicy; }
    public void setRtcpMuxPolicy(String rtcpMuxPolicy) { this.rtcpMuxPolicy = rtcpMuxPolicy; }
    public String getIceTransportsType() { return iceTransportsType; }
    public void setIceTransportsType(String iceTransportsType) { this.iceTransportsType = iceTransportsType; }

    /**
     * Null until setCallInitIQResult is called, and again after reset; the object is held by
     * reference.
     */
    public IQCall getCallInitIQResult() {
        return callInitIQResult;
    }

    public void setCallInitIQResult(IQCall callInitIQResult) {
        this.callInitIQResult = callInitIQResult;
    }

    /**
     * Back to a blank call, when a call ends.
     */
    public void reset() {
        // Each of the 26 fields is cleared here. A field added to the class must be added to this
        // list too, or its value carries over into the next call.
        partnerNumber = null;
        numberCaller = null;
        numberCallee = null;
        callSession = null;
        callType = 0;
        callOut = false;
        videoCall = false;
        currentIceServers = null;
        callInitIQResult = null;
        codecAudio = null;
        codecVideo = null;
        fcallviafs = 0;
        enableRestartICE = false;
        startedRestartICE = false;
        iceTimeout = 0;
        restartICEDelay = 0;
        restartICEPeriod = 0;
        restartICELoop = 0;
        zeroBwEndCall = 0;
        network2failedTime = 0;
        timedis2recon = 0;
        timeRestartBw = 0;
        delayRestartOnFailed = 0;
        bundlePolicy = null;
        rtcpMuxPolicy = null;
        iceTransportsType = null;
    }
}
