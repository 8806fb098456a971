/*
 * Checks HTTP credentials by re-reading the identifier and secret as UTF-8, then returns the auth
 * manager's Verifier result code.
 */
package ch.telrivik.tbx.idm.toolbox.restlet.auth;

import ch.telrivik.tbx.idm.toolbox.ToolBox;

import java.nio.charset.StandardCharsets;

import org.restlet.security.SecretVerifier;

public class ToolBoxVerifier extends SecretVerifier {

    @Override
    public int verify(String identifier, char[] inputSecret){

        byte[] identifierIso = identifier.getBytes(StandardCharsets.ISO_8859_1);
        // Reverses a Latin-1 reading of UTF-8 bytes, so "é" received as "Ã©" becomes "é" again.
        String identifierUtf = new String(identifierIso, StandardCharsets.UTF_8);

        byte[] secretIso = new String(inputSecret).getBytes(StandardCharsets.ISO_8859_1);
        String secretUtf = new String(secretIso, StandardCharsets.UTF_8);

        return ToolBox.getInstance().getAuthManager().verify(identifierUtf, secretUtf.toCharArray());
    }
}
