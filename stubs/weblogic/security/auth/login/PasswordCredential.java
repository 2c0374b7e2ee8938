// Small stand-in for the platform class weblogic.security.auth.login.PasswordCredential,
// written for this project.
package weblogic.security.auth.login;

import java.util.Objects;

/**
 * A user name and password, kept as a credential of a JAAS Subject.
 */
public final class PasswordCredential {

    private final String username;
    private final String password;

    public PasswordCredential(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Equal by user name and password, so subjects holding the same credential are equal.
     */
    public boolean equals(Object o) {
        if (!(o instanceof PasswordCredential)) {
            return false;
        }
        PasswordCredential other = (PasswordCredential) o;
        return Objects.equals(username, other.username)
                && Objects.equals(password, other.password);
    }

    public int hashCode() {
        return Objects.hash(username, password);
    }

    public String toString() {
        return "PasswordCredential[" + username + "]";
    }
}
