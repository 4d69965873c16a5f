package com.torrazo.edeveloper.ssj.validator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torrazo.edeveloper.ssj.utils.SsjSecurityHelper;

import java.util.Map;

import org.idoox.config.Configurator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.systinet.wasp.security.ws.WSSecurityException;
import org.systinet.wasp.security.ws.conf.EncryptedKeyConf;
import org.systinet.wasp.security.ws.conf.KeyInfoConf;
import org.systinet.wasp.security.ws.conf.MessageConf;
import org.systinet.wasp.security.ws.conf.SecurityTokenConf;
import org.systinet.wasp.security.ws.conf.SignatureConf;
import org.systinet.wasp.security.ws.conf.WSSEConf;
import org.systinet.wasp.webservice.Current;

class ClientValidatorTest
{
	private final Map context = Current.getCallContext().getContextData();
	private final SecurityTokenConf signing = token("sig-1");
	private final SecurityTokenConf encrypting = token("enc-1");

	@AfterEach
	void clearCallContext()
	{
		context.clear();
	}

	private static <T> T conf(Class<T> type)
	{
		return type.cast(Configurator.newRuntimeConfigurable().narrow(type));
	}

	private static SecurityTokenConf token(String id)
	{
		SecurityTokenConf token = conf(SecurityTokenConf.class);
		token.setWsuId(id);
		return token;
	}

	private static KeyInfoConf keyInfo(String tokenId)
	{
		KeyInfoConf keyInfo = conf(KeyInfoConf.class);
		keyInfo.setSecurityTokenId(tokenId);
		return keyInfo;
	}

	/** A response signed with the signing token and/or with its key encrypted for the other. */
	private MessageConf response(boolean signed, boolean encrypted)
	{
		MessageConf message = conf(MessageConf.class);
		if (signed)
		{
			SignatureConf signature = conf(SignatureConf.class);
			signature.setKeyInfo(keyInfo("sig-1"));
			message.setSignatures(new SignatureConf[] {signature});
		}
		if (encrypted)
		{
			EncryptedKeyConf key = conf(EncryptedKeyConf.class);
			key.setKeyInfo(keyInfo("enc-1"));
			message.setEncryptedKeys(new EncryptedKeyConf[] {key});
		}
		message.setSecurityTokens(new SecurityTokenConf[] {encrypting, signing});
		return message;
	}

	private WSSEConf validate(int way, boolean timestamps, MessageConf message) throws WSSecurityException
	{
		context.put("MG_RESPONSE_SECURITY_INFO", new SsjSecurityHelper(0, way, timestamps, null));
		new ClientValidator().validate(message);
		return (WSSEConf) context.get("securityConfiguration");
	}

	@Test
	void signedResponseGivesTheSigningTokenAsExternalToken() throws Exception
	{
		WSSEConf conf = validate(1, true, response(true, false));
		assertArrayEquals(new SecurityTokenConf[] {signing, null}, conf.getExternalSecurityTokens().getSecurityTokens());
		assertEquals(ClientValidator.EXT_TOKEN_SERVER, signing.getWsuId());
		assertEquals("X509v3", signing.getType());
		assertEquals(Boolean.TRUE, conf.getIgnoreTimestampHeaderExpiration());
		assertNull(conf.getDisableCertCheck());
	}

	@Test
	void signedAndEncryptedResponseGivesBothTokensSigningFirst() throws Exception
	{
		WSSEConf conf = validate(3, false, response(true, true));
		assertArrayEquals(new SecurityTokenConf[] {signing, encrypting}, conf.getExternalSecurityTokens().getSecurityTokens());
		assertEquals(ClientValidator.EXT_TOKEN_SERVER, encrypting.getWsuId());
		assertEquals("X509v3", encrypting.getType());
		assertEquals(Boolean.FALSE, conf.getIgnoreTimestampHeaderExpiration());
	}

	@ParameterizedTest
	@ValueSource(ints = {0, 4})
	void symmetricOrNoCheckTurnsCertificateCheckOff(int way) throws Exception
	{
		WSSEConf conf = validate(way, false, response(false, false));
		assertEquals(Boolean.TRUE, conf.getDisableCertCheck());
		assertArrayEquals(new SecurityTokenConf[2], conf.getExternalSecurityTokens().getSecurityTokens());
	}

	@Test
	void missingSignatureOrEncryptionIsRefused()
	{
		assertEquals("The response is required to be signed.", assertThrows(WSSecurityException.class, () -> validate(1, false, response(false, true))).getMessage());
		assertEquals("The response is required to be encrypted.", assertThrows(WSSecurityException.class, () -> validate(2, false, response(true, false))).getMessage());
		assertFalse(context.containsKey("securityConfiguration"));
	}

	@Test
	void withoutHelperNothingIsSet() throws Exception
	{
		new ClientValidator().validate(response(true, true));
		assertFalse(context.containsKey("securityConfiguration"));
	}
}
