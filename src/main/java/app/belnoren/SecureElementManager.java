package app.belnoren;

import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.detector.SecureElementDetector;
import com.assaabloy.mobilekeys.api.internal.MobileKeysFactory;
import com.assaabloy.mobilekeys.api.secureelement.SecureElement;

import java.util.List;

/**
 * Interface to get secure element.
 */
public interface SecureElementManager extends MobileKeysFactory {

    /**
     * Get secure elements.
     *
     * @return The secure elements found.
     * @throws MobileKeysException In case something goes wrong.
     */
    List<SecureElement> getSecureElements() throws MobileKeysException;

    /**
     * Set the detector to use to search for secure elements.
     *
     * @param secureElementDetector The secure element detector to set.
     */
    void setDetector(SecureElementDetector secureElementDetector);

    /**
     * Removing a secure element means this secure element is no longer in scope for this secure element manager.
     * @param secureElement The secure element to remove.
     */
    void removeSecureElement(SecureElement secureElement);

    /**
     * Get the default secure element.
     *
     * @return The default secure element.
     * @throws MobileKeysException In case something goes wrong.
     */
    SecureElement getDefaultSecureElement() throws MobileKeysException;

}
