package com.callazo.carimbaai.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Shared Facebook settings: the email and public_profile permissions and a pt-BR locale,
 * implicitly public static final.
 */
public interface FacebookConfig {
	List<String> permissions = Arrays.asList("email", "public_profile");
	Locale locale = new Locale("pt","BR");
}
