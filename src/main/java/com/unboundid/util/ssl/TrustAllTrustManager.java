package com.unboundid.util.ssl;

import com.unboundid.util.NotMutable;
import com.unboundid.util.ThreadSafety;
import com.unboundid.util.ThreadSafetyLevel;

import java.io.Serializable;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.X509TrustManager;

/**
 * This class provides a trust manager that will trust any certificate.  It may
 * be useful in test environments, but should not be used in production because
 * it may complicate trust issues and introduce potential security
 * vulnerabilities.
 */
@NotMutable()
@ThreadSafety(level=ThreadSafetyLevel.COMPLETELY_THREADSAFE)
public final class TrustAllTrustManager
       implements X509TrustManager, Serializable {
  /**
   * The serial version UID for this serializable class.
   */
  private static final long serialVersionUID = -1295254056169520318L;



  // Indicates whether to examine certificate validity dates when performing
  // trust determination.
  private final boolean examineValidityDates;



  /**
   * Creates a new trust-all trust manager that will accept all certificate
   * chains even if they are expired or not yet valid.
   */
  public TrustAllTrustManager()
  {
    // The default accepts chains regardless of validity dates.
    this(false);
  }



  /**
   * Creates a new trust-all trust manager that will accept all certificate
   * chains but can be configured to only do so as long as all certificates in
   * the chain are within their validity window.
   *
   * @param  examineValidityDates  Indicates whether to check the validity dates
   *                               of certificates before deciding whether to
   *                               trust them.  If {@code false}, then all
   *                               certificate chains will be accepted
   *                               regardless of certificate validity.  If
   *                               {@code true}, then only certificate chains
   *                               with all certificates having current validity
   *                               dates will be accepted.
   */
  public TrustAllTrustManager(final boolean examineValidityDates)
  {
    // Set only here and final, which keeps the instance unchanging as the annotations declare.
    this.examineValidityDates = examineValidityDates;
  }



  /**
   * Indicates whether to examine certificate validity dates when performing
   * trust determination.
   *
   * @return  {@code true} if the trust manager should only accept certificate
   *          chains with all certificates having a current validity window,
   *          or {@code false} if it should accept all certificate chains
   *          even if they are expired or not yet valid.
   */
  public boolean examineValidityDates()
  {
    return examineValidityDates;
  }



  /**
   * {@inheritDoc}
   */
  @Override()
  public void checkClientTrusted(final X509Certificate[] chain,
                                 final String authType)
         throws CertificateException
  {
    // When false, every chain is accepted without looking at it. Signatures, issuers and authType
    // are never examined in either mode. With true, an empty chain passes, and a null chain fails
    // in the loop.
    if (examineValidityDates)
    {
      // One timestamp is used for the whole chain, so all certificates are judged at the same
      // instant.
      final Date currentDate = new Date();
      for (final X509Certificate c : chain)
      {
        // Throws CertificateExpiredException or CertificateNotYetValidException, both
        // CertificateExceptions, which rejects the chain.
        c.checkValidity(currentDate);
      }
    }
  }



  /**
   * {@inheritDoc}
   */
  @Override()
  public void checkServerTrusted(final X509Certificate[] chain,
                                 final String authType)
         throws CertificateException
  {
    if (examineValidityDates)
    {
      // Same check as for clients, so both directions behave identically.
      final Date currentDate = new Date();
      for (final X509Certificate c : chain)
      {
        c.checkValidity(currentDate);
      }
    }
  }



  /**
   * Always returns an empty set of certificates.
   *
   * @return  An empty set of certificates.
   */
  @Override()
  public X509Certificate[] getAcceptedIssuers()
  {
    // A fresh empty array each call, so no issuer hints are offered to the peer.
    return new X509Certificate[0];
  }
}
