package com.pelvinex.kic.sdk.connector.utils

import android.net.Uri

internal const val AUTHORITY = "com.pelvinex.kic.app.kernel.provider"
internal const val CONTENT_PATH = "Multi-tenancy"
internal const val PACKAGE_NAME = "packageName"
internal const val KERNEL_OPERATION_IN_PROGRESS = "KernelOperationInProgress"
internal val CONTENT_URI: Uri = Uri.parse("content://$AUTHORITY/$CONTENT_PATH")
