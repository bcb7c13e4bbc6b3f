/*
 * Checks that CustomizedOAuth2ClientContext keeps its access token per thread while also recording
 * it on the access-token request. It also checks that preserved state is stored by key and handed
 * out only once.
 */
package sog.base.service.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;

class CustomizedOAuth2ClientContextTest {

    /**
     * Reads the token on a new thread. The reference starts at a placeholder token, so a null
     * result proves the other thread really read null rather than never writing. join makes that
     * write visible before get.
     */
    private static OAuth2AccessToken tokenSeenByAnotherThread(CustomizedOAuth2ClientContext context) throws InterruptedException {
        AtomicReference<OAuth2AccessToken> seen = new AtomicReference<>(new DefaultOAuth2AccessToken("unset"));
        Thread thread = new Thread(() -> seen.set(context.getAccessToken()));
        thread.start();
        thread.join();
        return seen.get();
    }

    @Test
    void tokenIsPerThreadAndRecordedOnTheSharedRequest() throws InterruptedException {
        CustomizedOAuth2ClientContext context = new CustomizedOAuth2ClientContext();
        OAuth2AccessToken token = new DefaultOAuth2AccessToken("t-1");
        context.setAccessToken(token);
        assertSame(token, context.getAccessToken());
        assertNull(tokenSeenByAnotherThread(context));
        // The token set on this thread also becomes the existing token of the context's
        // access-token request, the shared part the test name refers to.
        assertSame(token, context.getAccessTokenRequest().getExistingToken());

        OAuth2AccessToken constructed = new DefaultOAuth2AccessToken("t-2");
        // A token passed to the constructor is likewise visible only on the thread that built the
        // context.
        CustomizedOAuth2ClientContext constructedContext = new CustomizedOAuth2ClientContext(constructed);
        assertSame(constructed, constructedContext.getAccessToken());
        assertNull(tokenSeenByAnotherThread(constructedContext));
    }

    @Test
    void preservedStateIsKeptAndRemovedByKey() {
        CustomizedOAuth2ClientContext context = new CustomizedOAuth2ClientContext();
        context.setPreservedState("a", "state-a");
        context.setPreservedState("b", "state-b");
        // Removing a key returns its value once and leaves other keys untouched; a second removal
        // of "a" gives null.
        assertEquals("state-a", context.removePreservedState("a"));
        assertNull(context.removePreservedState("a"));
        assertEquals("state-b", context.removePreservedState("b"));
    }
}
