package com.branonor.connectors.ssccoracle.sscccommons.vault
