package elbelor.mod;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;

/**
 * The logged-in user (or a user row of the user admin tab) as the login server describes it.
 * The password is kept as the caller gives it: AES-encrypted after login, plain in the admin tab.
 * certDNs maps a certificate subject DN to its password.
 */
public class UserModel {

	/** The first value is the one a new user gets in the admin tab. */
	public enum Role {
		user, doctor, admin;

		/** Unknown or blank text gives user. */
		public static Role fromString(String s) {
			if (s != null) {
				for (Role r : values())
					if (r.name().equalsIgnoreCase(s.trim()))
						return r;
			}
			return user;
		}
	}

	private String sessionId;
	private String id;
	private String pw;
	private Role role;
	private String name;
	private String group;
	private Map<String, String> certDNs;
	private int pwExpiration;				// days a password stays valid, 0 = never expires
	private boolean pwExpired = false;
	private LocalDateTime expirationDate = null;

	public UserModel(String sessionId, String id, String pw, String role, String name, String group, Map<String, String> certDNs, int pwExpiration) {
		this(sessionId, id, pw, Role.fromString(role), name, group, certDNs, pwExpiration);
	}

	public UserModel(String sessionId, String id, String pw, Role role, String name, String group, Map<String, String> certDNs, int pwExpiration) {
		this.sessionId = sessionId;
		this.id = id;
		this.pw = pw;
		this.role = role == null ? Role.user : role;
		this.name = name;
		this.group = group;
		this.certDNs = certDNs == null ? new HashMap<>() : new HashMap<>(certDNs);
		this.pwExpiration = pwExpiration;
	}

	public UserModel(UserModel o) {
		this(o.sessionId, o.id, o.pw, o.role, o.name, o.group, o.certDNs, o.pwExpiration);
		this.pwExpired = o.pwExpired;
		this.expirationDate = o.expirationDate;
	}

	public String getSessionId() { return sessionId; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getPw() { return pw; }
	public void setPw(String pw) { this.pw = pw; }
	public Role getRole() { return role; }
	public void setRole(Role role) { this.role = role == null ? Role.user : role; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getGroup() { return group; }
	public void setGroup(String group) { this.group = group; }
	public Map<String, String> getCertDNs() { return certDNs; }
	public void setCertDNs(Map<String, String> dns) { this.certDNs = dns == null ? new HashMap<>() : new HashMap<>(dns); }

	public int get_pw_expiration() { return pwExpiration; }
	public void set_pw_expiration(int days) { this.pwExpiration = days; }
	public boolean is_pw_expired() { return pwExpired; }
	public void set_pw_expired(boolean b) { this.pwExpired = b; }
	public LocalDateTime getExpirationDate() { return expirationDate; }
	public void setExpirationDate(LocalDateTime d) { this.expirationDate = d; }

	/** True when one of the user's DNs names the same subject; case, and spaces around ',' and '=', are ignored. */
	public boolean containsDN(String dn) {
		if (dn == null || dn.isBlank())
			return false;
		String n = normalizeDN(dn);
		for (String k : certDNs.keySet())
			if (normalizeDN(k).equals(n))
				return true;
		return false;
	}

	private static String normalizeDN(String dn) {
		return dn.trim().replaceAll("\\s*([,=])\\s*", "$1").toLowerCase();
	}

	/** The user's DNs and their passwords as a JSON object text, {"dn":"pw",...}; "{}" for none. */
	public static String dns2str(UserModel user) {
		JsonObject jso = new JsonObject();
		if (user != null)
			user.getCertDNs().forEach(jso::addProperty);
		return jso.toString();
	}

	@Override
	public String toString() {
		return String.format("UserModel[id=%s, name=%s, group=%s, role=%s, expiration=%d, dns=%d]",
				id, name, group, role, pwExpiration, certDNs.size());
	}
}
