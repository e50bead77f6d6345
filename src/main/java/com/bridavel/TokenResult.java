/*
 * Immutable value holding an optional token, its required expiration timestamp and an optional
 * response code. The Builder collects the three fields and refuses to build without a timestamp.
 * equals compares through the TokenResultBase getters, so it can match other implementations of
 * that base, and hashCode folds in the same three fields.
 */
package com.bridavel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class TokenResult
  extends TokenResultBase
{
  public final String token;
  public final long tokenExpirationTimestamp;
  public final TokenResultBase.ResponseCode responseCode;
  
  public TokenResult(@Nullable String token, long tokenExpirationTimestamp, @Nullable TokenResultBase.ResponseCode responseCode)
  {
    this.token = token;
    this.tokenExpirationTimestamp = tokenExpirationTimestamp;
    this.responseCode = responseCode;
  }
  
  @Override
  @Nullable
  public TokenResultBase.ResponseCode getResponseCode()
  {
    return responseCode;
  }
  
  @Override
  @Nullable
  public String getToken()
  {
    return token;
  }
  
  @Override
  @NonNull
  public long getTokenExpirationTimestamp()
  {
    return tokenExpirationTimestamp;
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (o == this) {
      return true;
    }
    // Each field must match: tokens and codes count as equal when both are null, and timestamps
    // compare by value.
    if (o instanceof TokenResultBase)
    {
      TokenResultBase other = (TokenResultBase)o;
      if ((token == null ? other.getToken() == null : token.equals(other.getToken())) && (tokenExpirationTimestamp == other.getTokenExpirationTimestamp()))
      {
        if (responseCode == null ? other.getResponseCode() == null : responseCode.equals(other.getResponseCode())) {
          return true;
        }
      }
      return false;
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    // Each step XORs in one field and multiplies by 1000003; the long is folded by XORing its
    // upper 32 bits into the lower ones, and a null token or code contributes 0.
    int h = ((token == null ? 0 : token.hashCode()) ^ 0xf4243) * 1000003;
    return (h ^ (int)(tokenExpirationTimestamp ^ tokenExpirationTimestamp >>> 32)) * 1000003 ^ (responseCode != null ? responseCode.hashCode() : 0);
  }
  
  @Override
  public String toString()
  {
    return "TokenResult{token=" + token + ", tokenExpirationTimestamp=" + tokenExpirationTimestamp + ", responseCode=" + responseCode + "}";
  }
  
  public static final class Builder
    extends TokenResultBase.ResultBuilder
  {
    public String token;
    /**
     * Boxed so that an unset timestamp is null and can be detected in build.
     */
    public Long tokenExpirationTimestamp;
    public TokenResultBase.ResponseCode responseCode;
    
    @Override
    public TokenResultBase build()
    {
      // Only the timestamp is required: building without it throws IllegalStateException naming
      // tokenExpirationTimestamp, while a missing token or code simply stays null.
      String missing = "";
      if (tokenExpirationTimestamp == null) {
        missing = missing + " tokenExpirationTimestamp";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new TokenResult(token, tokenExpirationTimestamp.longValue(), responseCode);
    }
    
    @Override
    public TokenResultBase.ResultBuilder setResponseCode(TokenResultBase.ResponseCode responseCode)
    {
      this.responseCode = responseCode;
      return this;
    }
    
    @Override
    public TokenResultBase.ResultBuilder setToken(String token)
    {
      this.token = token;
      return this;
    }
    
    @Override
    public TokenResultBase.ResultBuilder setTokenExpirationTimestamp(long tokenExpirationTimestamp)
    {
      this.tokenExpirationTimestamp = tokenExpirationTimestamp;
      return this;
    }
  }
}
