/* Stand-in for Huawei IAP (not served by any registry): see com.huawei.hms.iap.IapClient. */
package com.huawei.hms.iap.entity;

public class IsSandboxActivatedResult
{
	private final boolean m_SandboxUser, m_SandboxApk;

	public IsSandboxActivatedResult(boolean sandboxUser, boolean sandboxApk)
	{
		m_SandboxUser = sandboxUser;
		m_SandboxApk = sandboxApk;
	}

	public Boolean getIsSandboxUser() { return m_SandboxUser; }
	public Boolean getIsSandboxApk() { return m_SandboxApk; }
}
