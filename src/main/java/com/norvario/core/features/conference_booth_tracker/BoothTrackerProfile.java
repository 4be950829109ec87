/*
 * A mutable holder of the attendee's fields with two outputs that use the same keys: toHashMap for
 * submission and the JSON of toString for the QR code. The state appears in both only while
 * showState is true, and verified goes only into the map. isComplete ignores state and verified,
 * so a profile can be complete without a state. equals and hashCode cover every field, stateIndex
 * and showState included.
 */
package com.norvario.core.features.conference_booth_tracker;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;

/**
 * The attendee's profile of the booth tracker: who they are and how to reach them. It is cached
 * (Serializable), shown to vendors as a QR code ({@link #toString()}: the JSON a vendor scanner
 * reads: name, jobTitle, county, state, workPhone, workEmail) and submitted with the visited
 * booths ({@link #toHashMap()}).
 */
public class BoothTrackerProfile implements Serializable {

    /**
     * Fixed at 1 so profiles cached earlier still deserialize; changing it makes those cached
     * copies unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String jobTitle;
    private String county;
    /**
     * stateIndex starts at 0 and state at null, and setState is the only method that changes them,
     * always as a pair.
     */
    private int stateIndex;
    private String state;
    private String workPhone;
    private String workEmail;
    private boolean verified;
    /**
     * Until setShowState(false) is called, the state is included in both outputs.
     */
    private boolean showState = true;

    /** A profile is complete once name, job title, county, work phone and work email are all filled in. */
    public boolean isComplete() {
        return notEmpty(name) && notEmpty(jobTitle) && notEmpty(county)
                && notEmpty(workPhone) && notEmpty(workEmail);
    }

    private static boolean notEmpty(String s) {
        // Whitespace-only text counts as empty, so a name of "  " leaves the profile incomplete.
        return s != null && !s.trim().isEmpty();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    /** The position of the state in the states list (the profile form's spinner). */
    public int getStateIndex() {
        return stateIndex;
    }

    public String getState() {
        return state;
    }

    /** The state, by its position in the states list and its name. */
    public void setState(int index, String state) {
        this.stateIndex = index;
        this.state = state;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }

    public String getWorkEmail() {
        return workEmail;
    }

    public void setWorkEmail(String workEmail) {
        this.workEmail = workEmail;
    }

    public boolean getVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    /** Whether the tracker asks for (and shares) the state. */
    public boolean getShowState() {
        return showState;
    }

    public void setShowState(boolean showState) {
        this.showState = showState;
    }

    /** The profile's fields by name, as submitted with the visited booths. */
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("jobTitle", jobTitle);
        map.put("county", county);
        if (showState) {
            // With showState false the key is absent, not null. Other unset fields are still put,
            // as null values, which HashMap allows.
            map.put("state", state);
        }
        map.put("workPhone", workPhone);
        map.put("workEmail", workEmail);
        // verified goes into the map as a Boolean, but the QR JSON leaves it out.
        map.put("verified", verified);
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BoothTrackerProfile)) {
            return false;
        }
        BoothTrackerProfile other = (BoothTrackerProfile) o;
        // Two profiles with the same text but different stateIndex or showState are not equal.
        return stateIndex == other.stateIndex
                && verified == other.verified
                && showState == other.showState
                && Objects.equals(name, other.name)
                && Objects.equals(jobTitle, other.jobTitle)
                && Objects.equals(county, other.county)
                && Objects.equals(state, other.state)
                && Objects.equals(workPhone, other.workPhone)
                && Objects.equals(workEmail, other.workEmail);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal profiles always hash alike.
        return Objects.hash(name, jobTitle, county, stateIndex, state, workPhone, workEmail, verified, showState);
    }

    /** The profile as the JSON a vendor scanner reads from its QR code. */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // On Android, JSONObject.put with a null value removes the key. An unset field is
            // therefore absent from the JSON, where the map keeps it as null; a profile without a
            // county yields JSON with no "county" key.
            json.put("name", name);
            json.put("jobTitle", jobTitle);
            json.put("county", county);
            if (showState) {
                json.put("state", state);
            }
            json.put("workPhone", workPhone);
            json.put("workEmail", workEmail);
        } catch (JSONException e) {
            // put only throws for non-finite numbers; every value here is a string
        }
        // Returns the compact JSON text, with no indentation.
        return json.toString();
    }
}
