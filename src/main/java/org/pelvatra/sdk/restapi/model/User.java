/*
 * Holds one user record as Gson parses it from JSON and writes it back. Each annotated field uses
 * the JSON key named in its @SerializedName instead of its Java name, and @Expose marks it for a
 * Gson that is built to include only exposed fields. The fields after the local marker lack
 * @Expose.
 */
package org.pelvatra.sdk.restapi.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class User implements Serializable
{

    @SerializedName("user_id")
    @Expose
    public String userId;
    @SerializedName("first_name")
    @Expose
    public String firstName;
    @SerializedName("last_name")
    @Expose
    public String lastName;
    @SerializedName("user_email")
    @Expose
    public String userEmail;
    @SerializedName("user_key")
    @Expose
    public String userKey;
    @SerializedName("image_id")
    @Expose
    public String imageId;
    @SerializedName("is_suspend")
    @Expose
    public String isSuspend;
    @SerializedName("settings")
    @Expose
    public String settings;
    @SerializedName("image_url")
    @Expose
    public String imageUrl;
    @SerializedName("is_verified")
    @Expose
    public String isVerified;
    @SerializedName("creation_date")
    @Expose
    public String creationDate;
    @SerializedName("modification_date")
    @Expose
    public String modificationDate;
    @SerializedName("relation_id")
    @Expose
    public String relationId;
    @SerializedName("role")
    @Expose
    public String role;
    @SerializedName("organization_id")
    @Expose
    public String organizationId;
    @SerializedName("org_role_id")
    @Expose
    public String orgRoleId;
    @SerializedName("refreshtoken")
    @Expose
    public String refreshtoken;
    /**
     * keepLogin, isPaid, mandatoryPassChange and cdnSignatureExpiry are ints, so Gson leaves them
     * 0 when the key is missing and fails on a non-numeric value.
     */
    @SerializedName("keep_login")
    @Expose
    public int keepLogin;
    @SerializedName("is_paid")
    @Expose
    public int isPaid;
    @SerializedName("mandatory_pass_change")
    @Expose
    public int mandatoryPassChange;
    /**
     * Because it is typed as List<Object>, Gson keeps each element in its generic JSON form (maps,
     * lists, strings, doubles); the field stays null when the key is absent.
     */
    @SerializedName("app_access")
    @Expose
    public List<Object> appAccess = null;
    @SerializedName("organization")
    @Expose
    public Organization organization;
    @SerializedName("cdn_signature")
    @Expose
    public String cdnSignature;
    @SerializedName("cdn_signature_expiry")
    @Expose
    public int cdnSignatureExpiry;
    @SerializedName("accesstoken")
    @Expose
    public String accesstoken;

    //local
    public String email;
    public String password;
    /**
     * Read from either "name" or "fullName" and always written as "name"; when both keys appear,
     * the one parsed last wins.
     */
    @SerializedName(value="name", alternate={"fullName"})
    public String name;
    public String handle;



}
