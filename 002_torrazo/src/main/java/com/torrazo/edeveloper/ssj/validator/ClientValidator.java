/*
 * Prepares client-side WS-Security settings for an incoming response, based on a helper object
 * that an earlier step put into the current call context. When signature or encryption checking is
 * enabled, it requires the message to carry a signature or an encrypted key, and it finds the
 * security token that each one references. Those tokens are retyped, given a shared wsu id and
 * registered as external security tokens. Certificate checks are turned off in symmetric mode or
 * when the helper reports no security set, and the timestamp-expiration flag follows the helper.
 * The finished configuration is written back into the call context for later steps of the same
 * call.
 */
package com.torrazo.edeveloper.ssj.validator;

import com.torrazo.edeveloper.ssj.utils.SsjSecurityHelper;

import java.util.Map;

import org.idoox.config.Configurable;
import org.idoox.config.Configurator;
import org.systinet.wasp.security.ws.IncomingValidator;
import org.systinet.wasp.security.ws.WSSecurityException;
import org.systinet.wasp.security.ws.conf.EncryptedKeyConf;
import org.systinet.wasp.security.ws.conf.ExternalSecurityTokensConf;
import org.systinet.wasp.security.ws.conf.MessageConf;
import org.systinet.wasp.security.ws.conf.SecurityTokenConf;
import org.systinet.wasp.security.ws.conf.SignatureConf;
import org.systinet.wasp.security.ws.conf.WSSEConf;
import org.systinet.wasp.webservice.CallContext;
import org.systinet.wasp.webservice.Current;

/**
 *  This validator verify valid incoming wsse message for client side
 */
public class ClientValidator implements IncomingValidator {

    /**
     * Fixed wsu id given to every peer token put into the external token list, so the signing and
     * encryption tokens share this id when both are found.
     */
    public static final String EXT_TOKEN_SERVER = "MG_EncryptSecurityToken_1";
     
    /**
     * Rejects the message only when a required signature or encrypted key is absent; otherwise it
     * just records which tokens the response used.
     */
    public void validate(MessageConf wsSecIncomingMessageConf) throws WSSecurityException {

        //Load security information which was set in the call context
        CallContext ctx = Current.getCallContext();
        Map ctxData = ctx.getContextData();
        // When nothing is stored under this key, the method returns without building or storing
        // any configuration.
        SsjSecurityHelper securityHlp = (SsjSecurityHelper) ctxData.get("MG_RESPONSE_SECURITY_INFO");

        if (securityHlp != null) {
            Configurable configurable = Configurator.newRuntimeConfigurable();
            WSSEConf securityConf =
               (WSSEConf) configurable.narrow(WSSEConf.class);
            ExternalSecurityTokensConf extSecToken = securityConf.newExternalSecurityTokens();
            SecurityTokenConf SignTokenConf = null, EncryptTokenConf = null, eSignTokenConf = null, eEncryptTokenConf = null;
            // Holds at most two peer tokens: slot 0 gets the signing token or, if there is none,
            // the encryption token; slot 1 gets the encryption token only when both were found,
            // and unused slots stay null.
            SecurityTokenConf[] peertokensConf = new SecurityTokenConf[2];
          
            // The last enabled check decides the type: "X509v3" from the signature or encryption
            // check, replaced by "SymmetricKey" when the symmetric check is enabled.
            String SecurityTypeStr = null;
            if (securityHlp.EnableSignatureCheck()) { 
            	
                SignatureConf[] signatures = wsSecIncomingMessageConf.getSignatures();
                if (signatures == null) {
                	throw new WSSecurityException("", "The response is required to be signed.");
                }
                else {
                	// Only the first signature is considered; its key info names the wsu id of the
                	// token that signed it.
                	String signingTokenId = signatures[0].getKeyInfo().getSecurityTokenId();

                	SecurityTokenConf[] tokensConf = wsSecIncomingMessageConf.getSecurityTokens();
                	if (tokensConf != null) {
                		for (int i = 0; i < tokensConf.length; i++) {
                			// Linear search by wsu id; if no token matches, SignTokenConf stays
                			// null and no signing token is added.
                			if (tokensConf[i].getWsuId().equals(signingTokenId)) {
                				SignTokenConf = tokensConf[i];
                				break;
                			}
                		}
                	}
                	SecurityTypeStr = "X509v3";
                }
            }

            if (securityHlp.EnableEncryptionCheck()) {
                EncryptedKeyConf[] encryptkeys = wsSecIncomingMessageConf.getEncryptedKeys();
                if (encryptkeys == null) {
                	throw new WSSecurityException("", "The response is required to be encrypted.");
                }
                else {
                	// As with signatures, only the first encrypted key is used to locate its
                	// token.
                	String encryptTokenId = encryptkeys[0].getKeyInfo().getSecurityTokenId();

                	SecurityTokenConf[] tokensConf = wsSecIncomingMessageConf.getSecurityTokens();
                	if (tokensConf != null) {
                		for (int i = 0; i < tokensConf.length; i++) {
                			if (tokensConf[i].getWsuId().equals(encryptTokenId)) {
                				EncryptTokenConf = tokensConf[i];
                				break;
                			}
                		}
                	}
                	SecurityTypeStr = "X509v3";
                }
            }

            // No token lookup happens here; symmetric mode only disables certificate checks and
            // changes the type given to the tokens found above.
            if (securityHlp.EnableSymmetricEncryptionCheck()) {                

            	//Ignore certificate checks.
                securityConf.setDisableCertCheck(new Boolean(true));
                SecurityTypeStr = "SymmetricKey";
            }

            if (SignTokenConf != null) {
                eSignTokenConf = SignTokenConf;
                // The token object found in the message configuration is changed in place (type
                // and id) before it is placed in the peer list.
                eSignTokenConf.setType(SecurityTypeStr);
                eSignTokenConf.setWsuId(ClientValidator.EXT_TOKEN_SERVER);
                peertokensConf[0] = eSignTokenConf;
            }

            if (EncryptTokenConf != null) {
                eEncryptTokenConf = EncryptTokenConf;
                eEncryptTokenConf.setType(SecurityTypeStr);
                eEncryptTokenConf.setWsuId(ClientValidator.EXT_TOKEN_SERVER);

                if (SignTokenConf == null) {
                    peertokensConf[0] = eEncryptTokenConf;
                } else {
                    peertokensConf[1] = eEncryptTokenConf;
                }
            }
            //Ignore certification check.
            if (!securityHlp.IsSecuritySet()) {
                // When the helper reports that no security is set, certificate checks are also
                // disabled, whatever the flags above say.
                securityConf.setDisableCertCheck(new Boolean(true));
            }
            // Configure the external security tokens.
            extSecToken.setSecurityTokens(peertokensConf);

            //set timestamp security flag in order to handle properly timestamp expiration element
            securityConf.setIgnoreTimestampHeaderExpiration(new Boolean(securityHlp.IsIncludeTimeStamp()));

            securityConf.setExternalSecurityTokens(extSecToken);

            // Stored under "securityConfiguration" in the same context data the helper was read
            // from, for use later in this call.
            ctx.getContextData().put("securityConfiguration", securityConf);
        }
    }
}
