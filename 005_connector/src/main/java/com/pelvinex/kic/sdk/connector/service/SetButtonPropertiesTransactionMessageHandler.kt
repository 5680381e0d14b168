package com.pelvinex.kic.sdk.connector.service
