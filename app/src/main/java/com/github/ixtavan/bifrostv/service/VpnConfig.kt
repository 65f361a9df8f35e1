package com.github.ixtavan.bifrostv.service

/**
 * Profile configs used to create a VPN connection.
 */
data class VpnConfig(

      /** Name of the VPN session. */
      val sessionName: String,

      /** Type of the profile. */
      val profileType: String,

      /** The content of the config. */
      val configContent: String,

      /**
       * Default: True.
       */
      val useUdpForwarding: Boolean = true,

      /**
       * Default: False.
       */
      val useDoubleDns: Boolean = false,

      /** Primary DNS server addresses. */
      val primaryDnsList: List<String>,

      /** Alternative DNS server addresses. */
      val alternativeDnsList: List<String>,

      /**
       * Default: False.
       */
      val useBypassAppMode: Boolean = false,

      /**
       * Default: True.
       */
      val isBypassPackageList: Boolean = true,

      val packageList: List<String> = emptyList(),

      val proxyHosts: Map<String, String>,

      val sniffingList: List<String>,

      val bufferSize: Int
)
