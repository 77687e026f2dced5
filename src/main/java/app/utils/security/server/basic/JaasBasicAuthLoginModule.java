/*
 * A JAAS login module for a single configured account. The framework calls initialize, then login,
 * then commit on success or abort on failure. login collects the name and password through the
 * callback handler and compares them with security.user.name and security.user.password. commit
 * adds a principal for the name, and abort or logout removes it and clears the state.
 */
package app.utils.security.server.basic;

import java.io.IOException;
import java.security.Principal;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import app.utils.config.AppConfig;

import org.apache.cxf.common.security.SimplePrincipal;

/**
 * Accepts only security.user.name with security.user.password.
 */
public class JaasBasicAuthLoginModule implements LoginModule {
  /**
   * Set by initialize; userName is set only by a successful login, and principal only by commit.
   */
  private Subject subject;
  private CallbackHandler callbackHandler;
  private String userName;
  private Principal principal;

  @Override
  public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
                         Map<String, ?> options) {
    this.subject = subject;
    this.callbackHandler = callbackHandler;
  }

  @Override
  public boolean login() throws LoginException {
    NameCallback name = new NameCallback("name: ");
    PasswordCallback password = new PasswordCallback("password: ", false);
    try {
      callbackHandler.handle(new Callback[]{name, password});
    } catch (IOException | UnsupportedCallbackException e) {
      // Handler failures surface as a LoginException that carries only the message.
      throw new LoginException(e.getMessage());
    }
    // A missing name or password fails. Because equals is called on the supplied values, an unset
    // configured name or password makes every attempt fail.
    if (name.getName() == null || password.getPassword() == null
      || !name.getName().equals(AppConfig.getString("security.user.name"))
      || !new String(password.getPassword()).equals(AppConfig.getString("security.user.password"))) {
      throw new FailedLoginException("Wrong user name or password");
    }
    userName = name.getName();
    return true;
  }

  @Override
  public boolean commit() {
    // Uses the name stored by login, so commit relies on login having succeeded first.
    principal = new SimplePrincipal(userName);
    subject.getPrincipals().add(principal);
    return true;
  }

  @Override
  public boolean abort() {
    // Rollback does the same as logout.
    return logout();
  }

  @Override
  public boolean logout() {
    // principal is null when commit never ran; then nothing is removed and the fields are still
    // reset.
    if (principal != null) {
      subject.getPrincipals().remove(principal);
    }
    principal = null;
    userName = null;
    return true;
  }
}
