/*
 * Describes an incoming signed message: one security token and one signature whose key info refers
 * to that token by the same wsu id. The client's security settings go into the call context under
 * MG_RESPONSE_SECURITY_INFO, and ClientValidator.validate is called on the message. The example
 * then reads back the WSSEConf the validator leaves under securityConfiguration. The settings must
 * be in the context before validate runs, since it is the only link between them.
 */
package com.torrazo.edeveloper.ssj.validator;

import com.torrazo.edeveloper.ssj.utils.SsjSecurityHelper;

import org.idoox.config.Configurator;
import org.systinet.wasp.security.ws.conf.KeyInfoConf;
import org.systinet.wasp.security.ws.conf.MessageConf;
import org.systinet.wasp.security.ws.conf.SecurityTokenConf;
import org.systinet.wasp.security.ws.conf.SignatureConf;
import org.systinet.wasp.security.ws.conf.WSSEConf;
import org.systinet.wasp.webservice.Current;

/**
 * Does the runtime's part: describes an incoming signed response, puts the client's security
 * settings in the call context, calls the validator and prints the configuration it left.
 */
public class ValidatorExample
{
	public static void main(String[] args) throws Exception
	{
		// Each narrow call gives a typed view of a new runtime configurable, so each object here
		// is separate until it is linked below.
		SecurityTokenConf token = (SecurityTokenConf) Configurator.newRuntimeConfigurable().narrow(SecurityTokenConf.class);
		token.setWsuId("X509Token-42");
		KeyInfoConf keyInfo = (KeyInfoConf) Configurator.newRuntimeConfigurable().narrow(KeyInfoConf.class);
		// The key info names the token's wsu id, "X509Token-42", which is how the signature is
		// tied to the token put into the message.
		keyInfo.setSecurityTokenId("X509Token-42");
		SignatureConf signature = (SignatureConf) Configurator.newRuntimeConfigurable().narrow(SignatureConf.class);
		signature.setKeyInfo(keyInfo);
		MessageConf message = (MessageConf) Configurator.newRuntimeConfigurable().narrow(MessageConf.class);
		message.setSignatures(new SignatureConf[] {signature});
		message.setSecurityTokens(new SecurityTokenConf[] {token});

		// Authentication way 1: the response must be signed; timestamps included.
		Current.getCallContext().getContextData().put("MG_RESPONSE_SECURITY_INFO", new SsjSecurityHelper(0, 1, true, null));
		new ClientValidator().validate(message);

		// The validator hands its result back through the same call context, not through a return
		// value.
		WSSEConf conf = (WSSEConf) Current.getCallContext().getContextData().get("securityConfiguration");
		System.out.println("disableCertCheck:                 " + conf.getDisableCertCheck());
		System.out.println("ignoreTimestampHeaderExpiration:  " + conf.getIgnoreTimestampHeaderExpiration());
		SecurityTokenConf[] tokens = conf.getExternalSecurityTokens().getSecurityTokens();
		for (int i = 0; i < tokens.length; i++)
			System.out.println("externalSecurityTokens[" + i + "]:        " + (tokens[i] == null ? "none" : "wsuId=" + tokens[i].getWsuId() + ", type=" + tokens[i].getType()));
	}
}
