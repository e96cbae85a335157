// Stand-in for the host platform: report engine type CertificateInfoFactory; only the members the report part calls.
package com.inet.report.certificate;

/**
 * Report engine CertificateInfoFactory (stand-in).
 */
public class CertificateInfoFactory
{
}
