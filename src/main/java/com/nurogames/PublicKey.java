package com.nurogames;

// The game puts its own Base64 Google Play licence key here; there is none in this build
public class PublicKey
{
	public String createKey()
	{
		return "";
	}
}
