package sog.base.service.config;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.security.oauth2.client.token.AccessTokenRequest;
import org.springframework.security.oauth2.client.token.DefaultAccessTokenRequest;
import org.springframework.security.oauth2.common.OAuth2AccessToken;

/**
 * The token is held per thread, while the access token request and the state map are shared by
 * every thread using this instance.
 */
public class CustomizedOAuth2ClientContext implements OAuth2ClientContext, Serializable {

    private static final long serialVersionUID = 3078781745905248724L;

    private transient ThreadLocal<OAuth2AccessToken> accessToken = new ThreadLocal<OAuth2AccessToken>();
    private AccessTokenRequest accessTokenRequest;

    private Map<String, Object> state = Collections.synchronizedMap(new HashMap<String, Object>());

    public CustomizedOAuth2ClientContext() {
        this(new DefaultAccessTokenRequest());
    }

    public CustomizedOAuth2ClientContext(AccessTokenRequest accessTokenRequest) {
        this.accessTokenRequest = accessTokenRequest;
    }

    /**
     * The token is set only for the constructing thread; other threads start with null.
     */
    public CustomizedOAuth2ClientContext(OAuth2AccessToken accessToken) {
        this.accessToken.set(accessToken);
        this.accessTokenRequest = new DefaultAccessTokenRequest();
    }

    /**
     * The per-thread token is not serialized; a deserialized context starts without one.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.accessToken = new ThreadLocal<OAuth2AccessToken>();
    }

    public OAuth2AccessToken getAccessToken() {
        return this.accessToken.get();
    }

    /**
     * Also records the token on the shared request, so it is visible beyond the calling thread.
     */
    public void setAccessToken(OAuth2AccessToken accessToken) {
        this.accessToken.set(accessToken);
        this.accessTokenRequest.setExistingToken(accessToken);
    }

    /**
     * Access token request for the OAuth client.
     */
    public AccessTokenRequest getAccessTokenRequest() {
        return this.accessTokenRequest;
    }

    /**
     * Preserve a state between requests.
     *
     * @param stateKey       The key for this state variable
     * @param preservedState The state to preserve
     */
    public void setPreservedState(String stateKey, Object preservedState) {
        this.state.put(stateKey, preservedState);
    }

    /**
     * Remove the state for a given key.
     *
     * @param stateKey The key for the preserved state.
     * @return The preserved state.
     */
    public Object removePreservedState(String stateKey) {
        return this.state.remove(stateKey);
    }
}
