// Stand-in for the host platform: report engine type CertificateInfo; only the members the report part calls.
package com.inet.report.certificate;

/**
 * Report engine CertificateInfo (stand-in).
 */
public class CertificateInfo
{
}
